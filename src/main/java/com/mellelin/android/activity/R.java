package com.mellelin.android.activity;

public final class R {

    public static final class array {
        public static final int dynamiclayers = 0x7f060001;
        public static final int geometrytype = 0x7f060002;
        public static final int layernames = 0x7f060000;
        public static final int themenames = 0x7f060003;
    }

    public static final class attr {
    }

    public static final class drawable {
        public static final int add = 0x7f020000;
        public static final int android = 0x7f020001;
        public static final int black = 0x7f02001f;
        public static final int circlegreen = 0x7f020002;
        public static final int compass = 0x7f020003;
        public static final int compass_32 = 0x7f020004;
        public static final int darkgray = 0x7f020019;
        public static final int full_24 = 0x7f020005;
        public static final int ic_launcher = 0x7f020006;
        public static final int ic_launcher_d = 0x7f020007;
        public static final int iphone = 0x7f020008;
        public static final int ivory = 0x7f020018;
        public static final int layers_24 = 0x7f020009;
        public static final int layers_32 = 0x7f02000a;
        public static final int left = 0x7f02000b;
        public static final int list_28 = 0x7f02000c;
        public static final int location_24 = 0x7f02000d;
        public static final int logo = 0x7f02000e;
        public static final int map = 0x7f02000f;
        public static final int maptitlebtnn = 0x7f020010;
        public static final int orange = 0x7f02001c;
        public static final int pop_24 = 0x7f020011;
        public static final int red = 0x7f02001a;
        public static final int remove = 0x7f020012;
        public static final int right = 0x7f020013;
        public static final int search_24 = 0x7f020014;
        public static final int setting_24 = 0x7f020015;
        public static final int titlecolor = 0x7f02001d;
        public static final int transparent = 0x7f02001e;
        public static final int understanding = 0x7f020016;
        public static final int white = 0x7f020017;
        public static final int yellow = 0x7f02001b;
    }

    public static final class id {
        public static final int SeekBarBuffer = 0x7f080008;
        public static final int btnCapture = 0x7f08000c;
        public static final int button_dobuffer = 0x7f08000a;
        public static final int button_full = 0x7f080013;
        public static final int button_gotomap = 0x7f080024;
        public static final int button_layers = 0x7f080015;
        public static final int button_location = 0x7f080016;
        public static final int button_nex = 0x7f080023;
        public static final int button_pre = 0x7f080021;
        public static final int button_search = 0x7f080014;
        public static final int button_searchswitch = 0x7f080019;
        public static final int button_settings = 0x7f080017;
        public static final int button_zoomin = 0x7f08001a;
        public static final int button_zoomout = 0x7f08001b;
        public static final int callout_buffer = 0x7f080009;
        public static final int callout_bufferlabel = 0x7f080007;
        public static final int callout_layout = 0x7f080000;
        public static final int callout_layout_bottom = 0x7f080006;
        public static final int callout_layout_top = 0x7f080001;
        public static final int callout_name = 0x7f080003;
        public static final int callout_photo = 0x7f080002;
        public static final int callout_summary = 0x7f080005;
        public static final int callout_zoomto = 0x7f080004;
        public static final int edit_dbsize = 0x7f080028;
        public static final int layer_listview = 0x7f08000e;
        public static final int layerviewlist_layout = 0x7f08000d;
        public static final int linearlayout_bottom = 0x7f080012;
        public static final int linearlayout_searchview = 0x7f080025;
        public static final int linearlayout_searchview_btn = 0x7f080020;
        public static final int linearlayout_zoom = 0x7f080018;
        public static final int listview_layers_item_pic = 0x7f08000f;
        public static final int listview_layers_item_text = 0x7f080010;
        public static final int listview_search_item_text = 0x7f080026;
        public static final int listview_search_item_text_summary = 0x7f080027;
        public static final int map = 0x7f080011;
        public static final int phone_name = 0x7f08001c;
        public static final int phone_summary = 0x7f08001d;
        public static final int sView = 0x7f08000b;
        public static final int searchlist_layout = 0x7f08001f;
        public static final int show = 0x7f08001e;
        public static final int textview_page = 0x7f080022;
    }

    public static final class layout {
        public static final int calloutlayout = 0x7f030000;
        public static final int captureimage = 0x7f030001;
        public static final int layersviewlist = 0x7f030002;
        public static final int layersviewlistitem = 0x7f030003;
        public static final int main = 0x7f030004;
        public static final int save = 0x7f030005;
        public static final int searchlist = 0x7f030006;
        public static final int searchlistitem = 0x7f030007;
        public static final int setting = 0x7f030008;
        public static final int splash = 0x7f030009;
    }

    public static final class string {
        public static final int app_name = 0x7f050001;
        public static final int button_capture = 0x7f050015;
        public static final int button_full = 0x7f050013;
        public static final int button_layers = 0x7f050012;
        public static final int button_location = 0x7f050010;
        public static final int button_post = 0x7f050016;
        public static final int button_search = 0x7f050011;
        public static final int button_settings = 0x7f050014;
        public static final int closedomdlg = 0x7f050004;
        public static final int hello = 0x7f050000;
        public static final int imagebutton_layers_desc = 0x7f05000c;
        public static final int imagebutton_location_desc = 0x7f05000a;
        public static final int imagebutton_nearby_desc = 0x7f050009;
        public static final int imagebutton_route_desc = 0x7f05000b;
        public static final int imagebutton_search_desc = 0x7f050008;
        public static final int imagebutton_settings_desc = 0x7f05000d;
        public static final int imageview_theme_desc = 0x7f050007;
        public static final int listview_layers_dlg = 0x7f05000e;
        public static final int listview_layers_dom = 0x7f05000f;
        public static final int photo_name = 0x7f050017;
        public static final int photo_summary = 0x7f050018;
        public static final int searchedittexthint = 0x7f050006;
        public static final int searchlabel = 0x7f050005;
        public static final int zoomin = 0x7f050002;
        public static final int zoomout = 0x7f050003;
    }

    public static final class style {
        public static final int ContentOverlay = 0x7f070002;
        public static final int CustomWindowTitleBackground = 0x7f070000;
        public static final int style_title = 0x7f070001;
    }

    public static final class xml {
        public static final int calloutstyle = 0x7f040000;
        public static final int searchable = 0x7f040001;
    }
}
