/*
 * Starts the boot steps listed by a BootExtension, one new FXBoot per entry, each given its own
 * share of a MainProgressContext that reports to a BootHandler. unload later stops them in reverse
 * order.
 */
package fox.ninetales.app;

import android.content.Context;
import android.util.Log;

import fox.ninetales.FXBoot;
import fox.ninetales.FXInterface;
import fox.ninetales.FXProgressContext;
import fox.ninetales.app.handler.BootHandler;
import fox.ninetales.extension.BootEntry;
import fox.ninetales.extension.BootExtension;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.util.ArrayList;
import java.util.List;

public class BootManager
{
    private BootExtension bootExtension;

    private List<FXBoot> boots;

    public BootManager(Context context) throws Exception
    {
        this.bootExtension = new BootExtension(context);
        this.boots = new ArrayList<FXBoot>();
    }

    public void load(FXInterface fxInterface, BootHandler bootHandler)
    {
        try
        {
            ObjectFactory objectFactory = ObjectFactory.getInstance();
            List<BootEntry> list = this.bootExtension.get();
            int size = list.size();
            // With no entries, finish at once with a single SUCCESS status and rate 100, so the
            // handler still receives its finish call.
            if(size == 0)
            {
                FXProgressContext.Status[] statusList = {FXProgressContext.Status.SUCCESS};
                bootHandler.onBootFinished(statusList, 100);
                return;
            }
            MainProgressContext mainProgressContext = new MainProgressContext(bootHandler);
            FXProgressContext[] subPgContexts = mainProgressContext.distribute(size);
            for(int i = 0; i < size; i++)
            {
                BootEntry bootEntry =  list.get(i);
                FXBoot boot = (FXBoot)objectFactory.get(bootEntry.getClazz(), Scope.prototype);
                // The boot is recorded before start, so unload also stops a boot whose start
                // threw.
                boots.add(boot);
                boot.start(fxInterface, subPgContexts[i]);
            }
        }
        catch(Exception e)
        {
            // Any exception ends the loop: later entries are never created, and the handler gets
            // the message through onBootException.
            String errorMsg = e.getMessage();
            Log.e("fox", errorMsg, e);
            bootHandler.onBootException(errorMsg);
        }
    }

    public void unload(FXInterface fxInterface)
    {
        int size = boots.size();
        // Stops boots from the last started to the first; a failing stop is logged and the rest
        // still run.
        for(int i = size - 1; i >= 0; i--)
        {
            try
            {
                FXBoot boot = boots.get(i);
                boot.stop(fxInterface);
            }
            catch(Exception e)
            {
                String errorMsg = e.getMessage();
                Log.e("fox", errorMsg, e);
            }
        }
    }
}
