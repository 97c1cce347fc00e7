package fox.ninetales;

public final class R
{
    private R()
    {
        
    }
    
    public static final class string
    {
        public static final int fox_ninetales_encoding = 2131689607;
        
        public static final int fox_ninetales_main_app_name = 2131689608;

        public static final int fox_ninetales_metadata_dir = 2131689609;

        private string()
        {

        }
    }

    public static final class integer
    {
        public static final int fox_ninetales_full_duration = 2131361799;
        
        public static final int fox_ninetales_haft_duration = 2131361800;

        public static final int fox_ninetales_porcess_height = 2131361801;

        public static final int fox_ninetales_toolbar_height = 2131361802;

        public static final int fox_ninetales_toolbar_text_size = 2131361803;

        private integer()
        {

        }
    }

    public static final class drawable
    {
        public static final int fox_ninetales_back = 2131230868;

        private drawable()
        {

        }
    }

    public static final class color
    {
        public static final int fox_ninetales_bar_bg_color = 2131099814;

        public static final int fox_ninetales_porcess_color = 2131099815;

        public static final int fox_ninetales_title_txt_color = 2131099816;

        private color()
        {

        }
    }

    public static final class animator
    {
        public static final int fox_ninetales_hold = 2130837508;

        public static final int fox_ninetales_fate_enter = 2130837506;
        
        public static final int fox_ninetales_fate_exit = 2130837507;
        
        public static final int fox_ninetales_slide_left_enter = 2130837509;

        public static final int fox_ninetales_slide_left_exit = 2130837510;
        
        public static final int fox_ninetales_slide_right_enter = 2130837511;
        
        public static final int fox_ninetales_slide_right_exit = 2130837512;
        
        private animator()
        {

        }
    }
}
