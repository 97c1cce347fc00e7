/*
 * Declares a chainable setup contract for a file picker. Each with-method returns a FilePicker, so
 * theme, start path, filters, selection mode, limits and look can be set in one expression. start
 * takes an FXInterface and an ICallback to launch the picker and report what was picked.
 */
package fox.core.delegate;

import android.support.annotation.StyleRes;

import fox.core.ICallback;
import fox.ninetales.FXInterface;

public interface FilePicker {
    FilePicker withTheme(@StyleRes int theme);
    FilePicker withTitleStyle(@StyleRes int titleStyle);
    FilePicker withStartPath(String startPath);
    FilePicker withFileFilter(String[] filters);
    FilePicker withMutilyMode(boolean isMutilyMode);
    FilePicker withChooseMode(boolean isChooseMode);
    FilePicker withNotFoundBooks(String notFoundMessage);
    FilePicker withAddText(String addText);
    FilePicker withTitle(String title);
    FilePicker withIconStyle(int iconStyle);
    FilePicker withBackgroundColor(String color);
    FilePicker withMaxNum(int maxNum);
    FilePicker withFileSize(long size);
    FilePicker withIsGreater(boolean isGreater);
    FilePicker withBackIcon(int iconId);
    /**
     * This is the end of the chain, so the with-calls that configure the picker come before it.
     */
    void start(FXInterface fxInterface, ICallback iCallback);
}
