package top.aldavo.app;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int container_enter = 2130771992;

        public static int container_exit = 2130771993;

        public static int container_hold = 2130771994;
    }

    public static final class attr {
        private attr() {}

        public static int skinAccent = 2130904018;

        public static int skinAccent2 = 2130904019;

        public static int skinAccentHover = 2130904020;

        public static int skinAccentSoft = 2130904021;

        public static int skinBg = 2130904022;

        public static int skinBgCard = 2130904023;

        public static int skinBgEmphasis = 2130904024;

        public static int skinBgInput = 2130904025;

        public static int skinBgScrim = 2130904026;

        public static int skinBgTertiary = 2130904027;

        public static int skinBlue = 2130904028;

        public static int skinBlueSoft = 2130904029;

        public static int skinBorder = 2130904030;

        public static int skinBorderLight = 2130904031;

        public static int skinBubbleAiBg = 2130904032;

        public static int skinBubbleOtherBg = 2130904033;

        public static int skinBubbleUserBg = 2130904034;

        public static int skinBubbleUserText = 2130904035;

        public static int skinCyan = 2130904036;

        public static int skinGreen = 2130904037;

        public static int skinGreenSoft = 2130904038;

        public static int skinIcLauncherBg = 2130904039;

        public static int skinOnAccent = 2130904040;

        public static int skinOrange = 2130904041;

        public static int skinOrangeSoft = 2130904042;

        public static int skinOverlay = 2130904043;

        public static int skinPink = 2130904044;

        public static int skinRed = 2130904045;

        public static int skinRedSoft = 2130904046;

        public static int skinTextMuted = 2130904047;

        public static int skinTextPrimary = 2130904048;

        public static int skinTextSecondary = 2130904049;

        public static int skinWhite = 2130904050;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131034137;

        public static int accent_2 = 2131034138;

        public static int accent_hover = 2131034139;

        public static int accent_soft = 2131034142;

        public static int bg = 2131034149;

        public static int bg_card = 2131034150;

        public static int bg_emphasis = 2131034151;

        public static int bg_input = 2131034152;

        public static int bg_scrim = 2131034153;

        public static int bg_tertiary = 2131034154;

        public static int blue = 2131034155;

        public static int blue_soft = 2131034156;

        public static int border = 2131034157;

        public static int border_light = 2131034158;

        public static int bubble_ai_bg = 2131034165;

        public static int bubble_other_bg = 2131034166;

        public static int bubble_user_bg = 2131034167;

        public static int bubble_user_text = 2131034168;

        public static int chip_text = 2131034177;

        public static int cyan = 2131034178;

        public static int green = 2131034225;

        public static int green_soft = 2131034226;

        public static int ic_launcher_bg = 2131034229;

        public static int nav_item = 2131034884;

        public static int on_accent = 2131034887;

        public static int orange = 2131034888;

        public static int orange_soft = 2131034889;

        public static int overlay = 2131034890;

        public static int pink = 2131034891;

        public static int red = 2131034900;

        public static int red_soft = 2131034901;

        public static int skin_console_accent = 2131034908;

        public static int skin_console_accent_2 = 2131034909;

        public static int skin_console_accent_hover = 2131034910;

        public static int skin_console_accent_soft = 2131034911;

        public static int skin_console_bg = 2131034912;

        public static int skin_console_bg_card = 2131034913;

        public static int skin_console_bg_emphasis = 2131034914;

        public static int skin_console_bg_input = 2131034915;

        public static int skin_console_bg_scrim = 2131034916;

        public static int skin_console_bg_tertiary = 2131034917;

        public static int skin_console_blue = 2131034918;

        public static int skin_console_blue_soft = 2131034919;

        public static int skin_console_border = 2131034920;

        public static int skin_console_border_light = 2131034921;

        public static int skin_console_bubble_ai_bg = 2131034922;

        public static int skin_console_bubble_other_bg = 2131034923;

        public static int skin_console_bubble_user_bg = 2131034924;

        public static int skin_console_bubble_user_text = 2131034925;

        public static int skin_console_cyan = 2131034926;

        public static int skin_console_green = 2131034927;

        public static int skin_console_green_soft = 2131034928;

        public static int skin_console_ic_launcher_bg = 2131034929;

        public static int skin_console_on_accent = 2131034930;

        public static int skin_console_orange = 2131034931;

        public static int skin_console_orange_soft = 2131034932;

        public static int skin_console_overlay = 2131034933;

        public static int skin_console_pink = 2131034934;

        public static int skin_console_red = 2131034935;

        public static int skin_console_red_soft = 2131034936;

        public static int skin_console_text_muted = 2131034937;

        public static int skin_console_text_primary = 2131034938;

        public static int skin_console_text_secondary = 2131034939;

        public static int skin_console_white = 2131034940;

        public static int skin_editorial_accent = 2131034941;

        public static int skin_editorial_accent_2 = 2131034942;

        public static int skin_editorial_accent_hover = 2131034943;

        public static int skin_editorial_accent_soft = 2131034944;

        public static int skin_editorial_bg = 2131034945;

        public static int skin_editorial_bg_card = 2131034946;

        public static int skin_editorial_bg_emphasis = 2131034947;

        public static int skin_editorial_bg_input = 2131034948;

        public static int skin_editorial_bg_scrim = 2131034949;

        public static int skin_editorial_bg_tertiary = 2131034950;

        public static int skin_editorial_blue = 2131034951;

        public static int skin_editorial_blue_soft = 2131034952;

        public static int skin_editorial_border = 2131034953;

        public static int skin_editorial_border_light = 2131034954;

        public static int skin_editorial_bubble_ai_bg = 2131034955;

        public static int skin_editorial_bubble_other_bg = 2131034956;

        public static int skin_editorial_bubble_user_bg = 2131034957;

        public static int skin_editorial_bubble_user_text = 2131034958;

        public static int skin_editorial_cyan = 2131034959;

        public static int skin_editorial_green = 2131034960;

        public static int skin_editorial_green_soft = 2131034961;

        public static int skin_editorial_ic_launcher_bg = 2131034962;

        public static int skin_editorial_on_accent = 2131034963;

        public static int skin_editorial_orange = 2131034964;

        public static int skin_editorial_orange_soft = 2131034965;

        public static int skin_editorial_overlay = 2131034966;

        public static int skin_editorial_pink = 2131034967;

        public static int skin_editorial_red = 2131034968;

        public static int skin_editorial_red_soft = 2131034969;

        public static int skin_editorial_text_muted = 2131034970;

        public static int skin_editorial_text_primary = 2131034971;

        public static int skin_editorial_text_secondary = 2131034972;

        public static int skin_editorial_white = 2131034973;

        public static int skin_paper_accent = 2131034974;

        public static int skin_paper_accent_2 = 2131034975;

        public static int skin_paper_accent_hover = 2131034976;

        public static int skin_paper_accent_soft = 2131034977;

        public static int skin_paper_bg = 2131034978;

        public static int skin_paper_bg_card = 2131034979;

        public static int skin_paper_bg_emphasis = 2131034980;

        public static int skin_paper_bg_input = 2131034981;

        public static int skin_paper_bg_scrim = 2131034982;

        public static int skin_paper_bg_tertiary = 2131034983;

        public static int skin_paper_blue = 2131034984;

        public static int skin_paper_blue_soft = 2131034985;

        public static int skin_paper_border = 2131034986;

        public static int skin_paper_border_light = 2131034987;

        public static int skin_paper_bubble_ai_bg = 2131034988;

        public static int skin_paper_bubble_other_bg = 2131034989;

        public static int skin_paper_bubble_user_bg = 2131034990;

        public static int skin_paper_bubble_user_text = 2131034991;

        public static int skin_paper_cyan = 2131034992;

        public static int skin_paper_green = 2131034993;

        public static int skin_paper_green_soft = 2131034994;

        public static int skin_paper_ic_launcher_bg = 2131034995;

        public static int skin_paper_on_accent = 2131034996;

        public static int skin_paper_orange = 2131034997;

        public static int skin_paper_orange_soft = 2131034998;

        public static int skin_paper_overlay = 2131034999;

        public static int skin_paper_pink = 2131035000;

        public static int skin_paper_red = 2131035001;

        public static int skin_paper_red_soft = 2131035002;

        public static int skin_paper_text_muted = 2131035003;

        public static int skin_paper_text_primary = 2131035004;

        public static int skin_paper_text_secondary = 2131035005;

        public static int skin_paper_white = 2131035006;

        public static int skin_social_accent = 2131035007;

        public static int skin_social_accent_2 = 2131035008;

        public static int skin_social_accent_hover = 2131035009;

        public static int skin_social_accent_soft = 2131035010;

        public static int skin_social_bg = 2131035011;

        public static int skin_social_bg_card = 2131035012;

        public static int skin_social_bg_emphasis = 2131035013;

        public static int skin_social_bg_input = 2131035014;

        public static int skin_social_bg_scrim = 2131035015;

        public static int skin_social_bg_tertiary = 2131035016;

        public static int skin_social_blue = 2131035017;

        public static int skin_social_blue_soft = 2131035018;

        public static int skin_social_border = 2131035019;

        public static int skin_social_border_light = 2131035020;

        public static int skin_social_bubble_ai_bg = 2131035021;

        public static int skin_social_bubble_other_bg = 2131035022;

        public static int skin_social_bubble_user_bg = 2131035023;

        public static int skin_social_bubble_user_text = 2131035024;

        public static int skin_social_cyan = 2131035025;

        public static int skin_social_green = 2131035026;

        public static int skin_social_green_soft = 2131035027;

        public static int skin_social_ic_launcher_bg = 2131035028;

        public static int skin_social_on_accent = 2131035029;

        public static int skin_social_orange = 2131035030;

        public static int skin_social_orange_soft = 2131035031;

        public static int skin_social_overlay = 2131035032;

        public static int skin_social_pink = 2131035033;

        public static int skin_social_red = 2131035034;

        public static int skin_social_red_soft = 2131035035;

        public static int skin_social_text_muted = 2131035036;

        public static int skin_social_text_primary = 2131035037;

        public static int skin_social_text_secondary = 2131035038;

        public static int skin_social_white = 2131035039;

        public static int skin_theatre_accent = 2131035040;

        public static int skin_theatre_accent_2 = 2131035041;

        public static int skin_theatre_accent_hover = 2131035042;

        public static int skin_theatre_accent_soft = 2131035043;

        public static int skin_theatre_bg = 2131035044;

        public static int skin_theatre_bg_card = 2131035045;

        public static int skin_theatre_bg_emphasis = 2131035046;

        public static int skin_theatre_bg_input = 2131035047;

        public static int skin_theatre_bg_scrim = 2131035048;

        public static int skin_theatre_bg_tertiary = 2131035049;

        public static int skin_theatre_blue = 2131035050;

        public static int skin_theatre_blue_soft = 2131035051;

        public static int skin_theatre_border = 2131035052;

        public static int skin_theatre_border_light = 2131035053;

        public static int skin_theatre_bubble_ai_bg = 2131035054;

        public static int skin_theatre_bubble_other_bg = 2131035055;

        public static int skin_theatre_bubble_user_bg = 2131035056;

        public static int skin_theatre_bubble_user_text = 2131035057;

        public static int skin_theatre_cyan = 2131035058;

        public static int skin_theatre_green = 2131035059;

        public static int skin_theatre_green_soft = 2131035060;

        public static int skin_theatre_ic_launcher_bg = 2131035061;

        public static int skin_theatre_on_accent = 2131035062;

        public static int skin_theatre_orange = 2131035063;

        public static int skin_theatre_orange_soft = 2131035064;

        public static int skin_theatre_overlay = 2131035065;

        public static int skin_theatre_pink = 2131035066;

        public static int skin_theatre_red = 2131035067;

        public static int skin_theatre_red_soft = 2131035068;

        public static int skin_theatre_text_muted = 2131035069;

        public static int skin_theatre_text_primary = 2131035070;

        public static int skin_theatre_text_secondary = 2131035071;

        public static int skin_theatre_white = 2131035072;

        public static int text_muted = 2131035079;

        public static int text_primary = 2131035080;

        public static int text_secondary = 2131035081;

        public static int white = 2131035084;
    }

    public static final class dimen {
        private dimen() {}

        public static int card_padding = 2131099730;

        public static int radius_button = 2131100444;

        public static int radius_card = 2131100445;

        public static int radius_container = 2131100446;

        public static int radius_control = 2131100447;

        public static int radius_feature = 2131100448;

        public static int screen_gutter = 2131100449;

        public static int space_2xl = 2131100450;

        public static int space_lg = 2131100451;

        public static int space_md = 2131100452;

        public static int space_sm = 2131100453;

        public static int space_xl = 2131100454;

        public static int space_xs = 2131100455;

        public static int touch_target = 2131100464;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_bottom_bar = 2131165305;

        public static int bg_btn_gradient = 2131165306;

        public static int bg_bubble_ai = 2131165307;

        public static int bg_bubble_other = 2131165308;

        public static int bg_bubble_user = 2131165309;

        public static int bg_card = 2131165310;

        public static int bg_chip = 2131165311;

        public static int bg_circle = 2131165312;

        public static int bg_composer = 2131165313;

        public static int bg_feature_surface = 2131165314;

        public static int bg_input = 2131165315;

        public static int bg_pill_accent = 2131165316;

        public static int bg_pill_neutral = 2131165317;

        public static int bg_pill_red = 2131165318;

        public static int bg_presence_off = 2131165319;

        public static int bg_presence_on = 2131165320;

        public static int ic_add = 2131165334;

        public static int ic_back = 2131165336;

        public static int ic_close = 2131165345;

        public static int ic_down = 2131165346;

        public static int ic_edit = 2131165347;

        public static int ic_launcher_art = 2131165349;

        public static int ic_launcher_fg = 2131165350;

        public static int ic_launcher_foreground_art = 2131165351;

        public static int ic_person = 2131165359;

        public static int ic_refresh = 2131165360;

        public static int ic_search = 2131165361;

        public static int ic_send = 2131165363;

        public static int ic_shield = 2131165364;

        public static int ic_speaker = 2131165365;

        public static int ic_sun = 2131165366;

        public static int ic_tab_discover = 2131165367;

        public static int ic_tab_dms = 2131165368;

        public static int ic_tab_profile = 2131165369;

        public static int ic_tab_rooms = 2131165370;

        public static int ic_theme = 2131165371;

        public static int ic_upload = 2131165372;
    }

    public static final class id {
        private id() {}

        public static int accountLabel = 2131230768;

        public static int actionDelete = 2131230769;

        public static int actionEdit = 2131230772;

        public static int actionRecall = 2131230773;

        public static int actionRegen = 2131230774;

        public static int actionSpeech = 2131230775;

        public static int actions = 2131230794;

        public static int addFriendButton = 2131230797;

        public static int addPersonaButton = 2131230798;

        public static int addRoleButton = 2131230799;

        public static int addTagButton = 2131230800;

        public static int agentBillingWarning = 2131230801;

        public static int agentCharacterAutomationHint = 2131230802;

        public static int agentDailyBudgetInput = 2131230803;

        public static int agentModeBadge = 2131230804;

        public static int agentModeRadio = 2131230805;

        public static int agentModelHint = 2131230806;

        public static int agentModelSelect = 2131230807;

        public static int agentReasoningHint = 2131230808;

        public static int agentReasoningSelect = 2131230809;

        public static int agentReplyThinkingCheck = 2131230810;

        public static int agentRuntimeGroup = 2131230811;

        public static int agentSettingsGroup = 2131230812;

        public static int agentSpentText = 2131230813;

        public static int agentStatusBanner = 2131230814;

        public static int agentStatusText = 2131230815;

        public static int agentTermsCheck = 2131230816;

        public static int agreementCheck = 2131230817;

        public static int appearanceButton = 2131230827;

        public static int applyButton = 2131230828;

        public static int attachmentButton = 2131230832;

        public static int attachmentProgress = 2131230833;

        public static int attachmentSummary = 2131230834;

        public static int attachmentsContainer = 2131230835;

        public static int auditLogs = 2131230836;

        public static int autoAssetsCheck = 2131230838;

        public static int avatar = 2131230842;

        public static int avatarCandidates = 2131230843;

        public static int avatarDot = 2131230844;

        public static int avatarEditSection = 2131230845;

        public static int avatarGenerateButton = 2131230846;

        public static int avatarImage = 2131230847;

        public static int avatarInitial = 2131230848;

        public static int avatarOptimizeCheck = 2131230849;

        public static int avatarPromptButton = 2131230850;

        public static int avatarPromptInput = 2131230851;

        public static int avatarReadonlyHint = 2131230852;

        public static int backButton = 2131230853;

        public static int backgroundCompleteButton = 2131230854;

        public static int backgroundFoldButton = 2131230855;

        public static int backgroundInput = 2131230856;

        public static int balanceCaption = 2131230857;

        public static int balancePoints = 2131230858;

        public static int bgDeleteButton = 2131230864;

        public static int bgEmptyHint = 2131230865;

        public static int bgPreview = 2131230866;

        public static int bgUploadButton = 2131230867;

        public static int blockButton = 2131230868;

        public static int bottomNav = 2131230871;

        public static int bubbleText = 2131230876;

        public static int cardCount = 2131230881;

        public static int cardExpiry = 2131230882;

        public static int cardNote = 2131230883;

        public static int cardSeller = 2131230884;

        public static int cardStats = 2131230885;

        public static int cardSummary = 2131230886;

        public static int cardTier = 2131230887;

        public static int cardTitle = 2131230888;

        public static int cardTypeSpinner = 2131230889;

        public static int cardsList = 2131230890;

        public static int characterLibraryCheck = 2131230900;

        public static int characterLibraryContainer = 2131230901;

        public static int characterLibraryGroup = 2131230902;

        public static int characterLibraryInitial = 2131230903;

        public static int characterLibraryName = 2131230904;

        public static int characterLibraryPersona = 2131230905;

        public static int characterLibrarySearch = 2131230906;

        public static int characterLibrarySource = 2131230907;

        public static int characterLibraryStatus = 2131230908;

        public static int characterLibraryToggle = 2131230909;

        public static int characterLibraryTools = 2131230910;

        public static int chatBg = 2131230911;

        public static int checkUpdateButton = 2131230912;

        public static int closeButton = 2131230921;

        public static int confirmInput = 2131230925;

        public static int coverBadge = 2131230936;

        public static int coverEmpty = 2131230937;

        public static int coverFallback = 2131230938;

        public static int coverImage = 2131230939;

        public static int coverInitial = 2131230940;

        public static int coverPreview = 2131230941;

        public static int createRoomButton = 2131230943;

        public static int currentAvatar = 2131230944;

        public static int currentVersion = 2131230946;

        public static int customTagInput = 2131230949;

        public static int deleteButton = 2131230956;

        public static int descriptionInput = 2131230959;

        public static int detailBackground = 2131230965;

        public static int detailCover = 2131230966;

        public static int detailCoverFallback = 2131230967;

        public static int detailCoverInitial = 2131230968;

        public static int detailDescription = 2131230969;

        public static int detailOpeningBox = 2131230970;

        public static int detailOpeningRole = 2131230971;

        public static int detailOpeningText = 2131230972;

        public static int detailRoles = 2131230973;

        public static int detailRolesBox = 2131230974;

        public static int detailRolesHeading = 2131230975;

        public static int detailScreenTitle = 2131230976;

        public static int detailSeller = 2131230977;

        public static int detailSummary = 2131230978;

        public static int detailTagRow = 2131230979;

        public static int detailTitle = 2131230980;

        public static int dialogCloseButton = 2131230981;

        public static int dialogEdit = 2131230982;

        public static int dialogTitleText = 2131230983;

        public static int dmBanner = 2131230992;

        public static int draftButton = 2131230993;

        public static int draftInput = 2131230994;

        public static int drawerLayout = 2131231003;

        public static int drawerPanel = 2131231004;

        public static int editNameIcon = 2131231011;

        public static int entryAdmin = 2131231020;

        public static int entryDms = 2131231021;

        public static int entryPublish = 2131231022;

        public static int errorMsg = 2131231023;

        public static int fontSizePreview = 2131231041;

        public static int fontSizeSave = 2131231042;

        public static int fontSizeSlider = 2131231043;

        public static int fragmentContainer = 2131231045;

        public static int freeMode = 2131231047;

        public static int freePoints = 2131231048;

        public static int generateCardsButton = 2131231051;

        public static int goPublishButton = 2131231055;

        public static int goRoomsButton = 2131231056;

        public static int groupLabel = 2131231060;

        public static int inviteButton = 2131231082;

        public static int jevBillingHint = 2131231087;

        public static int jevSettingsGroup = 2131231088;

        public static int jevSpeakerCountHint = 2131231089;

        public static int jevSpeakerCountInput = 2131231090;

        public static int jumpLatest = 2131231091;

        public static int libraryDeleteButton = 2131231099;

        public static int libraryEditButton = 2131231100;

        public static int libraryEditInitial = 2131231101;

        public static int libraryEditName = 2131231102;

        public static int libraryEditPersona = 2131231103;

        public static int libraryEditSource = 2131231104;

        public static int libraryEmpty = 2131231105;

        public static int libraryList = 2131231106;

        public static int liveDot = 2131231112;

        public static int lockedModeLabel = 2131231113;

        public static int loginButton = 2131231114;

        public static int logoutButton = 2131231115;

        public static int manualRolesTitle = 2131231117;

        public static int marketGrid = 2131231118;

        public static int marketRecords = 2131231119;

        public static int marketSection = 2131231120;

        public static int membersButton = 2131231148;

        public static int messageInput = 2131231150;

        public static int messagesList = 2131231151;

        public static int modelSave = 2131231154;

        public static int modelSelect = 2131231155;

        public static int modelText = 2131231156;

        public static int monthlyCardInfo = 2131231163;

        public static int monthlyPoints = 2131231164;

        public static int motion_press_disabled = 2131231166;

        public static int msgActions = 2131231167;

        public static int msgTime = 2131231168;

        public static int name = 2131231193;

        public static int nameGroup = 2131231194;

        public static int nav_discover = 2131231195;

        public static int nav_dms = 2131231196;

        public static int nav_profile = 2131231197;

        public static int nav_rooms = 2131231198;

        public static int onlineCount = 2131231220;

        public static int onlineList = 2131231221;

        public static int openingEnabled = 2131231236;

        public static int openingMessageInput = 2131231237;

        public static int openingRoleSelect = 2131231238;

        public static int paidMode = 2131231243;

        public static int passwordGroup = 2131231249;

        public static int passwordInput = 2131231250;

        public static int peerName = 2131231255;

        public static int peerStatus = 2131231256;

        public static int personaButton = 2131231258;

        public static int personaCompleteButton = 2131231259;

        public static int personaEdit = 2131231260;

        public static int personaFoldButton = 2131231261;

        public static int personaInput = 2131231262;

        public static int personasList = 2131231263;

        public static int pointsBadge = 2131231265;

        public static int preview = 2131231270;

        public static int priceInput = 2131231271;

        public static int priceLabel = 2131231272;

        public static int priceModeGroup = 2131231273;

        public static int pricingContent = 2131231274;

        public static int profileAvatar = 2131231275;

        public static int profileName = 2131231276;

        public static int promptInput = 2131231279;

        public static int publishButton = 2131231280;

        public static int publishStatus = 2131231281;

        public static int publishTitle = 2131231282;

        public static int publishedCount = 2131231283;

        public static int purchaseButton = 2131231284;

        public static int purchaseLinks = 2131231285;

        public static int purchasedCount = 2131231286;

        public static int reasoningSelect = 2131231289;

        public static int redeemButton = 2131231291;

        public static int redeemInput = 2131231292;

        public static int redeemMsg = 2131231293;

        public static int refreshRoomsButton = 2131231294;

        public static int refreshUsers = 2131231295;

        public static int registerButton = 2131231296;

        public static int removeCoverButton = 2131231297;

        public static int removePasswordCheck = 2131231298;

        public static int removeWallpaperButton = 2131231299;

        public static int roleAssistantCheck = 2131231306;

        public static int roleCompleteButton = 2131231307;

        public static int roleNameInput = 2131231308;

        public static int rolePersonaInput = 2131231309;

        public static int roleRemoveButton = 2131231310;

        public static int rolesContainer = 2131231311;

        public static int rolesList = 2131231312;

        public static int roomActions = 2131231313;

        public static int roomHint = 2131231314;

        public static int roomIdLabel = 2131231315;

        public static int roomList = 2131231316;

        public static int roomModeBadge = 2131231317;

        public static int roomModeGroup = 2131231318;

        public static int roomModeRadioGroup = 2131231319;

        public static int roomName = 2131231320;

        public static int roomNameInput = 2131231321;

        public static int roomOrigin = 2131231322;

        public static int roomSearchButton = 2131231323;

        public static int roomSelect = 2131231324;

        public static int roomStats = 2131231325;

        public static int roomTitle = 2131231326;

        public static int saveDraftButton = 2131231329;

        public static int searchButton = 2131231340;

        public static int searchInput = 2131231341;

        public static int searchRow = 2131231342;

        public static int selectedTarget = 2131231355;

        public static int sendButton = 2131231357;

        public static int settingsButton = 2131231358;

        public static int shareSummary = 2131231359;

        public static int socialList = 2131231374;

        public static int soldCount = 2131231375;

        public static int sortHottest = 2131231376;

        public static int sortLatest = 2131231377;

        public static int sortPublic = 2131231378;

        public static int sortRecommended = 2131231379;

        public static int sortRow = 2131231380;

        public static int speakerName = 2131231383;

        public static int standardModeRadio = 2131231395;

        public static int statBalance = 2131231400;

        public static int statPublished = 2131231401;

        public static int statRooms = 2131231402;

        public static int statTopup = 2131231403;

        public static int statUsers = 2131231404;

        public static int statusText = 2131231407;

        public static int sub = 2131231410;

        public static int submitPublishButton = 2131231412;

        public static int summaryBanner = 2131231414;

        public static int summaryChevron = 2131231415;

        public static int summaryHeader = 2131231416;

        public static int summaryInput = 2131231417;

        public static int summaryPreview = 2131231418;

        public static int summaryText = 2131231419;

        public static int swipeRefresh = 2131231421;

        public static int tabAdd = 2131231422;

        public static int tabBlocked = 2131231423;

        public static int tabCharacters = 2131231424;

        public static int tabFriends = 2131231425;

        public static int tabMessages = 2131231426;

        public static int tabOriginal = 2131231428;

        public static int tabPurchased = 2131231429;

        public static int tabRecent = 2131231430;

        public static int tabRequests = 2131231431;

        public static int tagGroup = 2131231432;

        public static int tagRow = 2131231433;

        public static int targetsList = 2131231447;

        public static int themeToggle = 2131231464;

        public static int thinkBox = 2131231465;

        public static int thinkChevron = 2131231466;

        public static int thinkHeader = 2131231467;

        public static int thinkLabel = 2131231468;

        public static int thinkText = 2131231469;

        public static int thinkingHint = 2131231470;

        public static int thinkingSelect = 2131231471;

        public static int threadContainer = 2131231472;

        public static int threadScroll = 2131231473;

        public static int time = 2131231474;

        public static int titleInput = 2131231477;

        public static int titleText = 2131231478;

        public static int toLogin = 2131231480;

        public static int toRegister = 2131231481;

        public static int toolbarTitle = 2131231483;

        public static int topupAnyButton = 2131231486;

        public static int totalPoints = 2131231487;

        public static int typingIndicator = 2131231500;

        public static int unreadPill = 2131231504;

        public static int uploadCoverButton = 2131231506;

        public static int uploadWallpaperButton = 2131231507;

        public static int userSearchButton = 2131231509;

        public static int userSearchInput = 2131231510;

        public static int usernameInput = 2131231511;

        public static int usersList = 2131231512;

        public static int visibilityBadge = 2131231520;

        public static int visitorsButton = 2131231523;

        public static int visitorsHeaderGroup = 2131231524;

        public static int visitorsInlineContainer = 2131231525;

        public static int visitorsInlineGroup = 2131231526;

        public static int visitorsInlineStatus = 2131231527;

        public static int voiceEditSection = 2131231528;

        public static int voiceGenerateButton = 2131231529;

        public static int voicePlayButton = 2131231530;

        public static int voicePreviewTextInput = 2131231531;

        public static int voicePromptButton = 2131231532;

        public static int voicePromptInput = 2131231533;

        public static int voiceReadonlyHint = 2131231534;

        public static int wallpaperButton = 2131231535;

        public static int wallpaperEmpty = 2131231536;

        public static int wallpaperGroup = 2131231537;

        public static int wallpaperName = 2131231538;

        public static int wallpaperPreview = 2131231539;

        public static int worldbookButton = 2131231544;

        public static int worldbookEntriesInput = 2131231545;

        public static int worldbookEntriesInputInline = 2131231546;

        public static int worldbookInlineGroup = 2131231547;
    }

    public static final class layout {
        private layout() {}

        public static int activity_admin = 2131427356;

        public static int activity_ai_expand = 2131427357;

        public static int activity_chat = 2131427358;

        public static int activity_dm_chat = 2131427359;

        public static int activity_login = 2131427360;

        public static int activity_main = 2131427361;

        public static int activity_market_detail = 2131427362;

        public static int activity_publish = 2131427363;

        public static int activity_register = 2131427364;

        public static int activity_share_receiver = 2131427365;

        public static int dialog_input = 2131427382;

        public static int dialog_persona = 2131427383;

        public static int dialog_role_media = 2131427384;

        public static int dialog_room_form = 2131427385;

        public static int dialog_title_close = 2131427386;

        public static int dialog_worldbook = 2131427387;

        public static int fragment_discover = 2131427388;

        public static int fragment_profile = 2131427389;

        public static int fragment_rooms = 2131427390;

        public static int fragment_social = 2131427391;

        public static int item_character_library_edit = 2131427394;

        public static int item_character_library_select = 2131427395;

        public static int item_conversation = 2131427396;

        public static int item_market_card = 2131427397;

        public static int item_msg_ai = 2131427398;

        public static int item_msg_other = 2131427399;

        public static int item_msg_user = 2131427400;

        public static int item_person = 2131427401;

        public static int item_role_edit = 2131427402;

        public static int item_room = 2131427403;

        public static int view_avatar = 2131427465;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}

        public static int Animation_AIChatRoom_Window = 2131820546;

        public static int DangerBtn = 2131820835;

        public static int EntryCard = 2131820836;

        public static int EntryDesc = 2131820837;

        public static int EntryName = 2131820838;

        public static int FormInput = 2131820839;

        public static int FormLabel = 2131820840;

        public static int InfoLabel = 2131820841;

        public static int InfoRow = 2131820842;

        public static int InfoValue = 2131820843;

        public static int MsgAction = 2131820864;

        public static int PrimaryBtn = 2131820879;

        public static int ProfileSection = 2131820880;

        public static int SecondaryBtn = 2131820898;

        public static int SectionTitle = 2131820899;

        public static int ShapeAppearance_AIChatRoom_Button = 2131820900;

        public static int ShapeAppearance_AIChatRoom_Card = 2131820901;

        public static int ShapeAppearance_AIChatRoom_Container = 2131820902;

        public static int ShapeAppearance_AIChatRoom_Control = 2131820903;

        public static int ShapeAppearance_AIChatRoom_Feature = 2131820904;

        public static int SortTab = 2131820967;

        public static int ThemeOverlay_AIChatRoom_BottomSheet = 2131821200;

        public static int ThemeOverlay_AIChatRoom_MaterialAlertDialog = 2131821201;

        public static int Theme_AIChatRoom = 2131821088;

        public static int Theme_AIChatRoom_Clear = 2131821089;

        public static int Theme_AIChatRoom_Console = 2131821090;

        public static int Theme_AIChatRoom_Editorial = 2131821091;

        public static int Theme_AIChatRoom_Paper = 2131821092;

        public static int Theme_AIChatRoom_Social = 2131821093;

        public static int Theme_AIChatRoom_Theatre = 2131821094;

        public static int Widget_AIChatRoom_BottomNavigation = 2131821316;

        public static int Widget_AIChatRoom_BottomSheet = 2131821317;

        public static int Widget_AIChatRoom_Button = 2131821318;

        public static int Widget_AIChatRoom_Card = 2131821319;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131951616;
    }
}
