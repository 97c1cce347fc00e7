/*
 * Tags for kinds of app, each with its string form.
 */
package fox.ninetales.engine;

public enum FXAppType {
    H5_APP("h5_app"),
    WEB_APP("web_app"),
    PAGE("page"),
    OTHER("other");

    private final String val;

    FXAppType(String val){
        this.val = val;
    }

    public String value(){
        return this.val;
    }

    public boolean is(String s){
        return this.val.equalsIgnoreCase(s);
    }

    /**
     * Matching ignores case, and null or unknown text gives OTHER: "Web_App" gives WEB_APP and
     * "game" gives OTHER.
     */
    public static FXAppType parse(String s){
        if(FXAppType.H5_APP.is(s)){
            return FXAppType.H5_APP;
        }else if(FXAppType.WEB_APP.is(s)){
            return FXAppType.WEB_APP;
        }else if(FXAppType.PAGE.is(s)){
            return FXAppType.PAGE;
        }else {
            return FXAppType.OTHER;
        }
    }

}
