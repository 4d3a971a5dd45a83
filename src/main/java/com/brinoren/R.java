package com.brinoren;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background=0x7f0500ab;
    }
    public static final class drawable {
        private drawable() {}

        public static int medicine_widget_background=0x7f0700ad;
        public static int medicine_widget_primary_button=0x7f0700ae;
        public static int medicine_widget_secondary_button=0x7f0700af;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f0700bb;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f0700bc;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f0700bd;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0700be;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0700bf;
        public static int rn_edit_text_material=0x7f0700ce;
    }
    public static final class id {
        private id() {}

        public static int widget_action=0x7f080213;
        public static int widget_root=0x7f080214;
        public static int widget_subtitle=0x7f080215;
        public static int widget_title=0x7f080216;
        public static int widget_value=0x7f080217;
    }
    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port=0x7f090037;
        public static int react_native_inspector_proxy_port=0x7f090038;
    }
    public static final class layout {
        private layout() {}

        public static int medicine_widget=0x7f0b004a;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_foreground=0x7f0d0001;
        public static int ic_launcher_round=0x7f0d0002;
    }
    public static final class string {
        private string() {}

        public static int app_name=0x7f10001f;
        public static int default_notification_channel_description=0x7f100062;
        public static int default_notification_channel_id=0x7f100063;
        public static int default_notification_channel_name=0x7f100064;
        public static int gcm_defaultSenderId=0x7f10006d;
        public static int google_api_key=0x7f10006e;
        public static int google_app_id=0x7f10006f;
        public static int google_crash_reporting_api_key=0x7f100070;
        public static int google_storage_bucket=0x7f100071;
        public static int interactive_notification_channel_description=0x7f100077;
        public static int interactive_notification_channel_id=0x7f100078;
        public static int interactive_notification_channel_name=0x7f100079;
        public static int medicine_widget_description=0x7f1000a0;
        public static int medicine_widget_name=0x7f1000a1;
        public static int project_id=0x7f1000dd;
    }
    public static final class style {
        private style() {}

        public static int AppTheme=0x7f11000a;
    }
    public static final class xml {
        private xml() {}

        public static int medicine_widget_info=0x7f130002;
    }
}
