package com.cydara.mmi.barcode.support.res;

public class R {

    public static final class string {
        public static String bookmark_deleted_notification = "Bookmark Deleted";
        public static String bookmark_added_notification = "Bookmark Saved.";
    }

    public static final class id {
        public static final int config = 0x7f050033;
        public static final int url = 0x7f050025;
        public static final int history = 0x7f050024;
        public static final int quit = 0x7f050007;
        public static final int auto_focus = 0x7f050000;
        public static final int decode = 0x7f050001;
        public static final int decode_succeeded = 0x7f050003;
        public static final int decode_failed = 0x7f050002;
        public static final int encode_failed = 0x7f050004;
        public static final int encode_succeeded = 0x7f050005;
        public static final int launch_product_query = 0x7f050006;
        public static final int restart_preview = 0x7f050008;
        public static final int return_scan_result = 0x7f050009;
        public static final int search_book_contents_failed = 0x7f05000a;
        public static final int search_book_contents_succeeded = 0x7f05000b;
        public static final int preview_view = 0x7f05000f;
        public static final int viewfinder_view = 0x7f050010;
        public static final int result_view = 0x7f050011;
        public static final int barcode_image_view = 0x7f050012;
        public static final int contents_text_view = 0x7f050015;
        public static final int type_text_view = 0x7f050014;
        public static final int format_text_view = 0x7f050013;
        public static final int result_button_view = 0x7f050016;
        public static final int status_view = 0x7f050017;
        public static final int status_text_view = 0x7f050018;
        public static final int download = 0x7f050019;
        public static final int filename = 0x7f05001a;
        public static final int title = 0x7f05001b;
        public static final int enterurl = 0x7f05001c;
        public static final int enterurltext = 0x7f05001e;
        public static final int enterurlgo = 0x7f05001f;
        public static final int widget39 = 0x7f05001d;
        public static final int cuemehelp = 0x7f050020;
        public static final int scrollview = 0x7f050021;
        public static final int help_text_area = 0x7f050023;
        public static final int help_cueme_logo = 0x7f050022;
        public static final int download_url = 0x7f050035;
        public static final int context_path = 0x7f050036;
        public static final int start_download = 0x7f050037;
        public static final int progress = 0x7f050038;
        public static final int loading = 0x7f050039;
        public static final int scanner_view = 0x7f05003a;
        public static final int logo_btn = 0x7f05003b;
        public static final int help_btn = 0x7f05003c;
        public static final int list = 0x7f050034;
        public static final int heading = 0x7f050030;
        public static final int start = 0x7f050031;
        public static final int stop = 0x7f050032;
        public static final int close_btn = 0x7f050027;
        public static final int ink_spinner = 0x7f050028;
        public static final int ink_color_btn = 0x7f050029;
        public static final int ink_save_btn = 0x7f05002a;
        public static final int ink_camera_btn = 0x7f05002b;
        public static final int ink_file_btn = 0x7f05002c;
        public static final int ink_play_btn = 0x7f05002d;
        public static final int ink_record_btn = 0x7f05002e;
        public static final int inkcanvas_id = 0x7f05002f;
        public static final int InkCanvas_Layout = 0x7f050026;
        public static final int webview_id = 0x7f05003d;
        public static final int keyboard_btn = 0x7f05003e;
        public static final int refresh_btn = 0x7f05003f;
        public static final int forward_btn = 0x7f050040;
        public static final int back_btn = 0x7f050041;
        public static final int record_btn = 0x7f050042;
        public static final int cuememedia = 0x7f050043;
        public static final int mediasurface = 0x7f050044;
        public static final int action_btn = 0x7f050050;
        public static final int clear_btn = 0x7f050046;
        public static final int SignCanvas_Layout = 0x7f050045;
        public static final int save_btn = 0x7f050047;
        public static final int signcanvas_id = 0x7f050048;
        public static final int widget29 = 0x7f050049;
        public static final int sync_lable = 0x7f05004a;
        public static final int sync_progress = 0x7f05004b;
        public static final int sync_status = 0x7f05004e;
        public static final int sync_subscription = 0x7f05004d;
        public static final int sync_btn = 0x7f050051;
        public static final int camerasurface = 0x7f05000e;
        public static final int sync_error = 0x7f05004f;
        public static final int cuemecamera = 0x7f05000d;
        public static final int widget30 = 0x7f05004c;
        public static final int cuemeabout = 0x7f05000c;
    }

    public static final class layout {}
}
