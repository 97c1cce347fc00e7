/*
 * Shows a modal Android dialog and blocks the calling thread until the user taps a button, then
 * returns the value paired with that button. The dialog is built on the calling thread, and its
 * creation and display are posted to the UI thread through the executor. The caller then waits on
 * a condition of a lock shared by all calls, and the button listeners store the chosen value and
 * signal that condition. The UI thread must deliver the click, so the caller has to be a different
 * thread.
 */
package fox.core.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import fox.ninetales.FXThreadExecutor;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AlertDialog {

	private static Lock lock = new ReentrantLock();
		
	public static int show(Context context, String title,
            String message,String[] buttonTexts,final int[] buttonValues) {
		final Condition condition = lock.newCondition();
		final Integer[] basket = new Integer[1];
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context)	
		.setIcon(android.R.drawable.btn_star)
		.setTitle(title)
		.setMessage(message);
		// Only the first three texts become buttons, as positive, neutral and negative in that
		// order; buttonValues needs an entry for each shown button.
		for(int i=0;i<buttonTexts.length;i++){
			if(i == 0){
				 builder.setPositiveButton(buttonTexts[i], 
				    	 new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which) {
								basket[0] = buttonValues[0];
								lock.lock();
						    	try{
						    		condition.signalAll();
						    	}finally{
						    		lock.unlock();
						    	}
							}
				    	   });
			}else if(i == 1){
				
				builder.setNeutralButton(buttonTexts[i], 
						new DialogInterface.OnClickListener(){
					 	 @Override
						 public void onClick(DialogInterface dialog,int which) {
							 basket[0] = buttonValues[1];
							 lock.lock();
							 try{
								 condition.signalAll();
							 }finally{
								 lock.unlock();
							 }
					 	  }
					    	   });
			}else if(i==2){
				builder.setNegativeButton(buttonTexts[i],new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 basket[0] = buttonValues[2];
						 lock.lock();
						 try{
							 condition.signalAll();
						 }finally{
							 lock.unlock();
						 }
					}
				});
			}
		}
		FXThreadExecutor executor = FXThreadExecutor.getInstance();
		executor.runOnUIThread(new Runnable(){
			@Override
			public void run() {
				Dialog dialog = builder.create();
		        // Not cancelable, so the only way out is a button, and each button stores a value
		        // before signalling.
		        dialog.setCancelable(false);
		        dialog.show();
			}
		});
		// A click can arrive before the lock is taken here; the null check, repeated under the
		// lock, avoids waiting for a signal that has already been sent.
		if(basket[0] == null){
			lock.lock();
			try{
				while(basket[0] == null) condition.await();
			}catch(Exception e){

			}finally{
				lock.unlock();
			}
		}
		return basket[0];
	}
}
