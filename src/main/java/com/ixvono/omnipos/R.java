package com.ixvono.omnipos;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}
        public static final int slide_in_right = 0x7f010033;
        public static final int slide_out_left = 0x7f010034;
    }
    public static final class color {
        private color() {}
        public static final int azure = 0x7f05001d;
        public static final int backgroundColor = 0x7f05001e;
        public static final int bt_black = 0x7f05002d;
        public static final int buttonBackground = 0x7f05003b;
        public static final int buttonTextColor = 0x7f05003c;
        public static final int colorAccent = 0x7f050045;
        public static final int colorBlue = 0x7f050046;
        public static final int colorPrimary = 0x7f050047;
        public static final int colorPrimaryDark = 0x7f050048;
        public static final int colorPrimaryDarkTwo = 0x7f050049;
        public static final int colorWhite = 0x7f05004a;
        public static final int colorWhiteTwo = 0x7f05004b;
        public static final int darkwhite = 0x7f050057;
        public static final int iconTintColor = 0x7f050088;
        public static final int layoutBackgroun = 0x7f05008a;
        public static final int layoutBackground = 0x7f05008b;
        public static final int ledger_red = 0x7f05008c;
        public static final int menucolor = 0x7f0502c5;
        public static final int not_verified = 0x7f0502fd;
        public static final int subtitleTextColor = 0x7f050359;
        public static final int textPrimary = 0x7f050360;
        public static final int titleTextColor = 0x7f050361;
        public static final int verified = 0x7f050366;
    }
    public static final class dimen {
        private dimen() {}
        public static final int text_large = 0x7f060374;
        public static final int text_medium = 0x7f060375;
    }
    public static final class drawable {
        private drawable() {}
        public static final int airtel = 0x7f07007e;
        public static final int application = 0x7f07007f;
        public static final int arrow = 0x7f070080;
        public static final int arrowleft = 0x7f070081;
        public static final int background_btn = 0x7f070084;
        public static final int background_input = 0x7f070085;
        public static final int background_oval = 0x7f070086;
        public static final int background_rounded = 0x7f070087;
        public static final int banner = 0x7f070088;
        public static final int bannerr = 0x7f070089;
        public static final int baseline_card_giftcard_24 = 0x7f07008a;
        public static final int baseline_error_24 = 0x7f07008b;
        public static final int baseline_error_outline_24 = 0x7f07008c;
        public static final int baseline_fingerprint_24 = 0x7f07008d;
        public static final int baseline_payments_24 = 0x7f07008e;
        public static final int baseline_qr_code_24 = 0x7f07008f;
        public static final int bottom_sheet_background = 0x7f070090;
        public static final int check = 0x7f0700ac;
        public static final int checkbox_checked = 0x7f0700ad;
        public static final int checkbox_unchecked = 0x7f0700ae;
        public static final int checkouticon = 0x7f0700af;
        public static final int collapse = 0x7f0700b8;
        public static final int contactless = 0x7f0700cc;
        public static final int custom_checkbox = 0x7f0700cd;
        public static final int debitcard = 0x7f0700ce;
        public static final int desc = 0x7f0700cf;
        public static final int dialog_background = 0x7f0700d5;
        public static final int event = 0x7f0700d6;
        public static final int expandarrow = 0x7f0700d7;
        public static final int homeicon = 0x7f0700db;
        public static final int ic_baseline_camera_alt_24 = 0x7f0700dd;
        public static final int ic_baseline_chevron_left_24 = 0x7f0700de;
        public static final int ic_baseline_email_24 = 0x7f0700df;
        public static final int ic_baseline_location_on_24 = 0x7f0700e0;
        public static final int ic_baseline_lock_24 = 0x7f0700e1;
        public static final int ic_baseline_perm_identity_24 = 0x7f0700e2;
        public static final int ic_baseline_person_24 = 0x7f0700e3;
        public static final int ic_baseline_phone_24 = 0x7f0700e4;
        public static final int ic_baseline_smartphone_24 = 0x7f0700e5;
        public static final int ic_copy = 0x7f0700ee;
        public static final int ic_debit = 0x7f0700ef;
        public static final int ic_edit_black_24dp = 0x7f0700f0;
        public static final int ic_exit_to_app_black_24dp = 0x7f0700f1;
        public static final int ic_mastercard = 0x7f0700f6;
        public static final int ic_qr = 0x7f0700fb;
        public static final int ic_transfer = 0x7f0700fd;
        public static final int input_background = 0x7f0700fe;
        public static final int kids = 0x7f0700ff;
        public static final int loader = 0x7f070100;
        public static final int logo = 0x7f070101;
        public static final int loyaltyicon = 0x7f070102;
        public static final int more = 0x7f070118;
        public static final int notificationicon = 0x7f07014b;
        public static final int plus = 0x7f07014d;
        public static final int promo = 0x7f07014e;
        public static final int promobank = 0x7f07014f;
        public static final int promoshop = 0x7f070150;
        public static final int qr = 0x7f070151;
        public static final int scan = 0x7f070152;
        public static final int setting = 0x7f070153;
        public static final int spinner = 0x7f070154;
        public static final int support = 0x7f0701ec;
        public static final int tag_background = 0x7f0701ed;
        public static final int tags = 0x7f0701ee;
        public static final int tap = 0x7f0701ef;
        public static final int textview_background = 0x7f0701f1;
        public static final int ticket = 0x7f0701f2;
        public static final int ticket_background = 0x7f0701f3;
        public static final int tickettwo = 0x7f0701f4;
        public static final int uparrow = 0x7f0701f7;
        public static final int user = 0x7f0701f8;
        public static final int wallet = 0x7f0701f9;
    }
    public static final class font {
        private font() {}
        public static final int font = 0x7f080000;
    }
    public static final class id {
        private id() {}
        public static final int LayoutConfirmPass = 0x7f090005;
        public static final int LayoutNewPass = 0x7f090006;
        public static final int LayoutPassword = 0x7f090007;
        public static final int LayoutPhoneNumber = 0x7f090008;
        public static final int LayoutUserIdent = 0x7f090009;
        public static final int back = 0x7f09006f;
        public static final int btnAddToCart = 0x7f090098;
        public static final int btnBack = 0x7f090099;
        public static final int btnCheckout = 0x7f09009a;
        public static final int btnClearCart = 0x7f09009b;
        public static final int btnDeleteCustomer = 0x7f09009c;
        public static final int btnExportJsonList = 0x7f09009d;
        public static final int btnExportPdfList = 0x7f09009e;
        public static final int btnHome = 0x7f09009f;
        public static final int btnLogout = 0x7f0900a0;
        public static final int btnPay = 0x7f0900a1;
        public static final int btnRemove = 0x7f0900a2;
        public static final int btnSave = 0x7f0900a3;
        public static final int btnUpdatePassword = 0x7f0900a4;
        public static final int btnrefresh = 0x7f0900a5;
        public static final int cameraPreview = 0x7f0900b0;
        public static final int cardAddCredit = 0x7f0900b3;
        public static final int cardPayment = 0x7f0900b4;
        public static final int confirmPassword = 0x7f0900d7;
        public static final int containerItems = 0x7f0900de;
        public static final int createaccount = 0x7f0900ea;
        public static final int deposit = 0x7f090102;
        public static final int etAmount = 0x7f09012f;
        public static final int etBarcode = 0x7f090130;
        public static final int etDesc = 0x7f090131;
        public static final int etName = 0x7f090132;
        public static final int etPhone = 0x7f090133;
        public static final int etQuantity = 0x7f090134;
        public static final int etSearch = 0x7f090135;
        public static final int forgot_password = 0x7f09015d;
        public static final int home = 0x7f090178;
        public static final int imgBanner = 0x7f090184;
        public static final int itemsSync = 0x7f090190;
        public static final int login = 0x7f0901a1;
        public static final int menu_toggle_log = 0x7f0901c1;
        public static final int newPassword = 0x7f0901f3;
        public static final int notifications = 0x7f0901fc;
        public static final int openItems = 0x7f090200;
        public static final int openPos = 0x7f090201;
        public static final int password = 0x7f09020b;
        public static final int phoneEmail = 0x7f090215;
        public static final int progressBar = 0x7f090224;
        public static final int recycler = 0x7f09022b;
        public static final int recyclerCustomers = 0x7f09022c;
        public static final int recyclerTransactions = 0x7f09022d;
        public static final int resetPhoneEmail = 0x7f09022f;
        public static final int resetProgressBar = 0x7f090230;
        public static final int response = 0x7f090231;
        public static final int rvCart = 0x7f09023b;
        public static final int rvSearchResults = 0x7f09023c;
        public static final int rvSuggestions = 0x7f09023d;
        public static final int settings = 0x7f09026a;
        public static final int spinnerFilter = 0x7f090281;
        public static final int swipeRefresh = 0x7f0902a4;
        public static final int swipeRefreshDashboard = 0x7f0902a5;
        public static final int swipeRefreshTransactions = 0x7f0902a6;
        public static final int syncSales = 0x7f0902a7;
        public static final int title = 0x7f0902ce;
        public static final int tvAmount = 0x7f0902ea;
        public static final int tvBalance = 0x7f0902eb;
        public static final int tvBarcode = 0x7f0902ec;
        public static final int tvBusinessName = 0x7f0902ed;
        public static final int tvCartCount = 0x7f0902ee;
        public static final int tvCategory = 0x7f0902ef;
        public static final int tvCreatedAt = 0x7f0902f0;
        public static final int tvCustomerName = 0x7f0902f1;
        public static final int tvCustomerPhone = 0x7f0902f2;
        public static final int tvDate = 0x7f0902f3;
        public static final int tvDescription = 0x7f0902f4;
        public static final int tvDialogInfo = 0x7f0902f5;
        public static final int tvDialogTotals = 0x7f0902f6;
        public static final int tvExpiry = 0x7f0902f7;
        public static final int tvItemName = 0x7f0902f8;
        public static final int tvItemPrice = 0x7f0902f9;
        public static final int tvLastSync = 0x7f0902fa;
        public static final int tvLoginPrivacy = 0x7f0902fb;
        public static final int tvLoginTerms = 0x7f0902fc;
        public static final int tvMethod = 0x7f0902fd;
        public static final int tvOrderPrice = 0x7f0902fe;
        public static final int tvPaid = 0x7f0902ff;
        public static final int tvPrice = 0x7f090300;
        public static final int tvPrivacy = 0x7f090301;
        public static final int tvQuantity = 0x7f090302;
        public static final int tvSales = 0x7f090303;
        public static final int tvSku = 0x7f090304;
        public static final int tvStatus = 0x7f090305;
        public static final int tvSubTotal = 0x7f090306;
        public static final int tvSuggestionLabel = 0x7f090307;
        public static final int tvSupplierHasVat = 0x7f090308;
        public static final int tvTaxable = 0x7f090309;
        public static final int tvTerms = 0x7f09030a;
        public static final int tvTotal = 0x7f09030b;
        public static final int tvTxns = 0x7f09030c;
        public static final int tvTxnsnotsynced = 0x7f09030d;
        public static final int tvUnitPrice = 0x7f09030e;
        public static final int tvUserName = 0x7f09030f;
        public static final int tvVAT = 0x7f090310;
        public static final int tvWebsite = 0x7f090311;
    }
    public static final class layout {
        private layout() {}
        public static final int activity_add_credit = 0x7f0c001c;
        public static final int activity_add_customer = 0x7f0c001d;
        public static final int activity_add_payment = 0x7f0c001e;
        public static final int activity_customer_ledger = 0x7f0c001f;
        public static final int activity_dashboard = 0x7f0c0020;
        public static final int activity_item_details = 0x7f0c0021;
        public static final int activity_items = 0x7f0c0022;
        public static final int activity_point_of_sale = 0x7f0c0023;
        public static final int activity_reset_password = 0x7f0c0024;
        public static final int activity_transactions = 0x7f0c0025;
        public static final int dialog_sale_details = 0x7f0c003a;
        public static final int item_cart = 0x7f0c003d;
        public static final int item_ledger = 0x7f0c003e;
        public static final int item_transaction = 0x7f0c003f;
        public static final int row_item = 0x7f0c0082;
        public static final int sign_in = 0x7f0c0086;
    }
    public static final class menu {
        private menu() {}
        public static final int bottom_nav_menu = 0x7f0e0000;
        public static final int main = 0x7f0e0001;
    }
    public static final class raw {
        private raw() {}
        public static final int barcodesound = 0x7f100000;
    }
    public static final class string {
        private string() {}
        public static final int already_have_an_account = 0x7f11001b;
        public static final int app_name = 0x7f11001d;
        public static final int back_button_image = 0x7f110020;
        public static final int card_title = 0x7f110046;
        public static final int check_update = 0x7f11004a;
        public static final int check_update_live = 0x7f11004b;
        public static final int continue_button = 0x7f110061;
        public static final int create_account = 0x7f110063;
        public static final int default_web_client_id = 0x7f110066;
        public static final int don_t_have_an_account = 0x7f110068;
        public static final int enter_phone_number = 0x7f11006a;
        public static final int enter_verification_code_sent_to = 0x7f11006b;
        public static final int firebase_database_url = 0x7f110074;
        public static final int forgot_password = 0x7f110075;
        public static final int gcm_defaultSenderId = 0x7f110076;
        public static final int google_api_key = 0x7f110077;
        public static final int google_app_id = 0x7f110078;
        public static final int google_crash_reporting_api_key = 0x7f110079;
        public static final int google_storage_bucket = 0x7f11007a;
        public static final int login_hint = 0x7f110089;
        public static final int otp = 0x7f1100f1;
        public static final int password = 0x7f1100f2;
        public static final int password_hint = 0x7f1100f3;
        public static final int payment_code = 0x7f1100f9;
        public static final int phone = 0x7f1100fa;
        public static final int phone_hint = 0x7f1100fb;
        public static final int project_id = 0x7f1100fc;
        public static final int resend = 0x7f1100ff;
        public static final int reset_your_password = 0x7f110100;
        public static final int restore_sync = 0x7f110101;
        public static final int restore_sync_live = 0x7f110102;
        public static final int sample_hide_log = 0x7f110103;
        public static final int sample_show_log = 0x7f110104;
        public static final int service_name = 0x7f11010a;
        public static final int sign_in = 0x7f11010d;
        public static final int sign_up = 0x7f11010e;
        public static final int signin_url = 0x7f11010f;
        public static final int signin_url_live = 0x7f110110;
        public static final int verify_your_mobile_number = 0x7f110298;
    }
    public static final class style {
        private style() {}
        public static final int ApTheme = 0x7f120009;
        public static final int AppTheme = 0x7f12000a;
        public static final int PromotionButton = 0x7f120148;
        public static final int PromotionCard = 0x7f120149;
        public static final int TicketDescription = 0x7f120323;
        public static final int TicketPrice = 0x7f120324;
        public static final int TicketTags = 0x7f120325;
        public static final int TicketTitle = 0x7f120326;
        public static final int TicketWebsite = 0x7f120327;
        public static final int TransparentDialog = 0x7f120328;
        public static final int VoucherButton = 0x7f120329;
        public static final int VoucherCard = 0x7f12032a;
        public static final int bottomSheetDialogTheme = 0x7f1204a5;
        public static final int bottomSheetStyle = 0x7f1204a6;
    }
    public static final class xml {
        private xml() {}
        public static final int aid_list = 0x7f140000;
        public static final int network_security_config = 0x7f140002;
        public static final int networksecurityconfig = 0x7f140003;
    }
}
