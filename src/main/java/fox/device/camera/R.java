package fox.device.camera;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }
        public static final int focus_focus_failed = 2131230864;
        public static final int focus_focused = 2131230865;
        public static final int focus_focusing = 2131230866;
    }

    public static final class layout {
        private layout() {
        }
        public static final int fox_camera_container = 2131427411;
    }

    public static final class styleable {
        private styleable() {
        }
        public static final int[] CameraAreaView = {
        2130968698,
        2130968699
        };
        public static final int CameraAreaView_corner_length = 0;
        public static final int CameraAreaView_corner_width = 1;
        public static final int[] FocusImageView = {
        2130968733,
        2130968734,
        2130968735
        };
        public static final int FocusImageView_focus_fail_id = 0;
        public static final int FocusImageView_focus_focusing_id = 1;
        public static final int FocusImageView_focus_success_id = 2;
    }

    public static final class id {
        private id() {
        }
        public static final int camera_preview = 2131296342;
        public static final int iv_focus = 2131296548;
        public static final int seek_zoom = 2131296685;
    }

    public static final class attr {
        private attr() {
        }
        public static final int corner_length = 2130968698;
        public static final int corner_width = 2130968699;
        public static final int focus_fail_id = 2130968733;
        public static final int focus_focusing_id = 2130968734;
        public static final int focus_success_id = 2130968735;
    }

    public static final class anim {
        private anim() {
        }
        public static final int focusview_show = 2130771980;
    }
}
