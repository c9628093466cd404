package com.lorsario.cobrosnative1;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black=0x7f050021;
        public static int purple_200=0x7f050057;
        public static int purple_500=0x7f050058;
        public static int purple_700=0x7f050059;
        public static int teal_200=0x7f050066;
        public static int teal_700=0x7f050067;
        public static int white=0x7f05006c;
    }

    public static final class drawable {
        private drawable() {}
        public static int atlas_logo=0x7f070050;
        public static int ic_launcher_background=0x7f070074;
        public static int ic_launcher_foreground=0x7f070075;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_atllaspay=0x7f0c0000;
        public static int ic_launcher=0x7f0c0001;
        public static int ic_launcher_round=0x7f0c0002;
    }

    public static final class string {
        private string() {}
        public static int accept_action=0x7f0d001b;
        public static int add_client_address=0x7f0d001c;
        public static int add_client_address_hint=0x7f0d001d;
        public static int add_client_business=0x7f0d001e;
        public static int add_client_business_hint=0x7f0d001f;
        public static int add_client_guarantor=0x7f0d0020;
        public static int add_client_guarantor_phone=0x7f0d0021;
        public static int add_client_id=0x7f0d0022;
        public static int add_client_id_hint=0x7f0d0023;
        public static int add_client_lastname=0x7f0d0024;
        public static int add_client_lastname_hint=0x7f0d0025;
        public static int add_client_name=0x7f0d0026;
        public static int add_client_name_hint=0x7f0d0027;
        public static int add_client_phone=0x7f0d0028;
        public static int add_client_phone_hint=0x7f0d0029;
        public static int app_name=0x7f0d002b;
        public static int cancel_action=0x7f0d0033;
        public static int client_created_success=0x7f0d0034;
        public static int client_saved_offline=0x7f0d0035;
        public static int confirm_action=0x7f0d004a;
        public static int confirm_photo_message=0x7f0d004b;
        public static int confirm_photo_title=0x7f0d004c;
        public static int confirm_quota_message=0x7f0d004d;
        public static int confirm_quota_title=0x7f0d004e;
        public static int days_suffix=0x7f0d004f;
        public static int error_accuracy_required=0x7f0d0053;
        public static int error_address_required=0x7f0d0054;
        public static int error_business_required=0x7f0d0055;
        public static int error_id_required=0x7f0d0056;
        public static int error_lastname_required=0x7f0d0057;
        public static int error_location_required=0x7f0d0058;
        public static int error_name_required=0x7f0d0059;
        public static int error_phone_required=0x7f0d005a;
        public static int gallery_app_not_found=0x7f0d005b;
        public static int get_location_button=0x7f0d005c;
        public static int loan_balance=0x7f0d005f;
        public static int loan_code=0x7f0d0060;
        public static int loan_daily=0x7f0d0061;
        public static int loan_date=0x7f0d0062;
        public static int loan_delay=0x7f0d0063;
        public static int loan_detail_title=0x7f0d0064;
        public static int loan_ends=0x7f0d0065;
        public static int loan_total_abonos=0x7f0d0066;
        public static int loan_value=0x7f0d0067;
        public static int location_error=0x7f0d0068;
        public static int location_permission_denied=0x7f0d0069;
        public static int location_ready=0x7f0d006a;
        public static int location_searching=0x7f0d006b;
        public static int location_weak=0x7f0d006c;
        public static int new_client_title=0x7f0d00a7;
        public static int photo_upload_title=0x7f0d00a9;
        public static int route_assign=0x7f0d00ac;
        public static int save_client_button=0x7f0d00ad;
        public static int section_guarantor=0x7f0d00af;
        public static int section_location_contact=0x7f0d00b0;
        public static int section_main_data=0x7f0d00b1;
    }

    public static final class style {
        private style() {}
        public static int Theme_Cobrosnative1=0x7f0e010f;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules=0x7f100000;
        public static int data_extraction_rules=0x7f100001;
        public static int provider_paths=0x7f100002;
    }
}
