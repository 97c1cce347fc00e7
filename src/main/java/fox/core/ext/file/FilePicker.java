/*
 * Configures and launches a library file chooser activity. The with* methods store options on the
 * instance and return it, so calls can be chained before start. start copies each option into a
 * ParamEntity, sends it as a serialisable "param" extra to LFilePickerActivity through
 * FXInterface, and turns the activity result into an ICallback call. The choose-mode flag is read
 * again when the result arrives, and it decides whether the caller gets a list of paths or a
 * single path.
 */
package fox.core.ext.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.leon.lfilepickerlibrary.model.ParamEntity;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import fox.core.ICallback;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;

import java.util.List;

public class FilePicker implements fox.core.delegate.FilePicker {

    /**
     * Null until withTitle is called. Unset options reach the library as their Java defaults
     * (null, 0 or false), except the fields initialised in this class.
     */
    private String mTitle;
    //主色调
    private int theme = com.leon.lfilepickerlibrary.R.style.LFileTheme;
    //标题栏style
    private int mTitleStyle = com.leon.lfilepickerlibrary.R.style.LFileToolbarTextStyle;
    //背景颜色String 类型
    private String mBackgroundColor;
    //后退按钮图片 int 类型
    private int mBackStyle;
    //是否是多条选择模式 boolean 类型
    private boolean mMutilyMode = true;
    //确认按钮文字 string 类型
    private String mAddText;
    //图标样式，文件夹或文件 int 类型
    private int mIconStyle;
    //支持的文件类型
    private String[] mFileTypes;
    //查不到文件时显示内容 string 类型
    private String mNotFoundFiles;
    //最大数量，int 类型
    private int mMaxNum;
    /**
     * Starting directory for browsing. It stays null unless withStartPath is called and is passed
     * on as the ParamEntity path.
     */
    private String mStartPath;
    //选择模式
    private boolean mChooseMode = true;
    //是否大于filesize
    private boolean mIsGreater = true;
    //文件大小
    private long mFileSize;

    /**
     * Each setter only assigns its field and returns this. Nothing is checked here, and values
     * take effect only at the next start call.
     */
    @Override
    public FilePicker withTitle(String title) {
        this.mTitle = title;
        return this;
    }

    @Override
    public FilePicker withTheme(@StyleRes int theme) {
        this.theme = theme;
        return this;
    }

    @Override
    public FilePicker withTitleStyle(@StyleRes int titleStyle) {
        this.mTitleStyle = titleStyle;
        return this;
    }

    @Override
    public FilePicker withBackgroundColor(String backgroundColor) {
        this.mBackgroundColor = backgroundColor;
        return this;
    }

    @Override
    public FilePicker withBackIcon(int backIcon) {
        mBackStyle = backIcon;
        return this;
    }

    @Override
    public FilePicker withMutilyMode(boolean isMutilyMode) {
        this.mMutilyMode = isMutilyMode;
        return this;
    }

    @Override
    public FilePicker withAddText(String addText) {
        this.mAddText = addText;
        return this;
    }

    @Override
    public FilePicker withIconStyle(int iconStyle) {
        this.mIconStyle = iconStyle;
        return this;
    }

    @Override
    public FilePicker withFileFilter(String[] fileTypes) {
        this.mFileTypes = fileTypes;
        return this;
    }


    @Override
    public FilePicker withNotFoundBooks(String notFoundBooks) {
        this.mNotFoundFiles = notFoundBooks;
        return this;
    }

    @Override
    public FilePicker withMaxNum(int maxNum) {
        this.mMaxNum = maxNum;
        return this;
    }

    @Override
    public FilePicker withStartPath(String path) {
        this.mStartPath = path;
        return this;
    }

    @Override
    public FilePicker withChooseMode(boolean chooseMode) {
        this.mChooseMode = chooseMode;
        return this;
    }

    @Override
    public FilePicker withIsGreater(boolean isGreater) {
        this.mIsGreater = isGreater;
        return this;
    }

    @Override
    public FilePicker withFileSize(long size) {
        this.mFileSize = size;
        return this;
    }


    @Override
    public void start(FXInterface fxInterface, final ICallback callbackContext) {

        int requestCode = fxInterface.getRequestCode();
        Intent intent = new Intent(fxInterface.getActivity(), LFilePickerActivity.class);
        Bundle bundle = getBundle();
        intent.putExtras(bundle);
        // The listener reads fields when the result arrives, not at launch. Changing mChooseMode
        // on this instance before the activity returns therefore changes which extra is read.
        fxInterface.invoke(requestCode, intent, new FXIntentListener() {
            @Override
            public void handleResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // With choose mode on, the result is the "paths" string list; with it off, it
                    // is the single "path" string. Callers must expect either a List or a String
                    // payload.
                    if (mChooseMode) {
                        List<String> list = data.getStringArrayListExtra("paths");
                        callbackContext.callback(ICallback.SUCCESS, list);
                    } else {
                        String path = data.getStringExtra("path");
                        callbackContext.callback(ICallback.SUCCESS, path);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling yields CANCEL with an empty string. Any result code other than OK
                    // or CANCELED yields ERROR with an empty string, so no detail is passed on.
                    callbackContext.callback(ICallback.CANCEL, "");
                } else {
                    callbackContext.callback(ICallback.ERROR, "");
                }
            }
        });

    }

    /**
     * Builds the bundle fresh from the current field values, so each start reflects the options
     * set up to that moment.
     */
    @NonNull
    private Bundle getBundle() {
        // 全部参数
        ParamEntity paramEntity = new ParamEntity();
        paramEntity.setTitle(mTitle);
        paramEntity.setTheme(theme);
        paramEntity.setTitleStyle(mTitleStyle);
        paramEntity.setBackgroundColor(mBackgroundColor);
        paramEntity.setBackIcon(mBackStyle);
        paramEntity.setMutilyMode(mMutilyMode);
        paramEntity.setAddText(mAddText);
        paramEntity.setIconStyle(mIconStyle);
        paramEntity.setFileTypes(mFileTypes);
        paramEntity.setNotFoundFiles(mNotFoundFiles);
        paramEntity.setMaxNum(mMaxNum);
        paramEntity.setChooseMode(mChooseMode);
        paramEntity.setPath(mStartPath);
        paramEntity.setFileSize(mFileSize);
        paramEntity.setGreater(mIsGreater);
        Bundle bundle = new Bundle();
        // Stores the whole ParamEntity under the single key "param" rather than one extra per
        // option.
        bundle.putSerializable("param", paramEntity);
        return bundle;
    }
}
