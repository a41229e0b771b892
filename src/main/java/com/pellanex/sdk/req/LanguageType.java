package com.pellanex.sdk.req;

/**
 * VC语种
 *
 */
public enum LanguageType {
    // 自动识别
    AUTO(""),
    // 中文
    ZH_CN("zh-CN"),
    // 粤语
    CANT("cant"),
    // 四川话
    SICHUAN("sc"),
    // 英语(美国)
    EN_US("en-US"),
    // 日语
    JA_JP("ja-JP"),
    // 韩语
    KO_KR("ko-KR"),
    // 法语
    FR_FR("fr-FR"),
    // 西班牙语
    ES_MX("es-MX"),
    // 葡萄牙语(巴西)
    PT_BR("pt-BR"),
    // 印度尼西亚语
    ID_ID("id-ID"),
    // 马来语
    MS_MY("ms-MY"),
    // 德语
    DE_DE("de-DE"),
    // 菲律宾语
    FIL_PH("fil-PH"),
    // 泰语
    TH_TH("th-TH"),
    // 阿拉伯语(沙特阿拉伯)
    AR_SA("ar-SA"),
    // 越南语
    VI("vi"),
    // 俄语(俄罗斯)
    RU_RU("ru-RU"),

    // 俄语
    RU("ru"),
    // 意大利语
    IT("it"),
    // 孟加拉语
    BN("bn"),
    // 希腊语
    EL("el"),
    // 荷兰语
    NL("nl"),
    // 土耳其语
    TR("tr"),
    // 波兰语
    PL("pl"),
    // 罗马尼亚语
    RO("ro"),
    // 尼泊尔语
    NE("ne"),
    // 乌克兰语
    UK("uk"),
    // 丹麦语
    DA("da"),
    // 芬兰语
    FI("fi"),
    // 希伯来语
    HE("he"),
    // 印地语
    HI("hi"),
    // 挪威语
    NO("no"),
    // 瑞典语
    SV("sv"),
    // 斯瓦希里语
    SW("sw"),
    // 捷克语
    CS("cs"),
    // 威尔士语
    CY("cy"),
    // 匈牙利语
    HU("hu"),
    // 冰岛语
    IS("is"),
    // 格鲁吉亚语
    KA("ka"),
    // 哈萨克语
    KK("kk"),
    // 卢森堡语
    LB("lb"),
    // 拉脱维亚语
    LV("lv"),
    // 马拉雅拉姆语
    ML("ml"),
    // 斯洛伐克语
    SK("sk"),
    // 斯洛文尼亚语
    SL("sl"),
    // 塞尔维亚语
    SR("sr"),
    // 泰卢固语
    TE("te"),
    // 加泰罗尼亚语
    CA("ca"),
    // 泰米尔语
    TA("ta"),
    // 乌尔都语
    UR("ur"),
    // 克罗地亚语
    HR("hr"),
    // 保加利亚语
    BG("bg"),
    // 立陶宛语
    LT("lt"),
    // 拉丁语
    LA("la"),
    // 毛利语
    MI("mi"),
    // 波斯语
    FA("fa"),
    // 阿塞拜疆语
    AZ("az"),
    // 卡纳达语
    KN("kn"),
    // 爱沙尼亚语
    ET("et"),
    // 马其顿语
    MK("mk"),
    // 布列塔尼语
    BR("br"),
    // 巴斯克语
    EU("eu"),
    // 亚美尼亚语
    HY("hy"),
    // 蒙古语
    MN("mn"),
    // 波斯尼亚语
    BS("bs"),
    // 阿尔巴尼亚语
    SQ("sq"),
    // 加利西亚语
    GL("gl"),
    // 马拉地语
    MR("mr"),
    // 旁遮普语
    PA("pa"),
    // 僧伽罗语
    SI("si"),
    // 高棉语
    KM("km"),
    // 绍纳语
    SN("sn"),
    // 约鲁巴语
    YO("yo"),
    // 索马里语
    SO("so"),
    // 南非荷兰语
    AF("af"),
    // 奥克语
    OC("oc"),
    // 白俄罗斯语
    BE("be"),
    // 塔吉克语
    TG("tg"),
    // 信德语
    SD("sd"),
    // 古吉拉特语
    GU("gu"),
    // 阿姆哈拉语
    AM("am"),
    // 意第绪语
    YI("yi"),
    // 老挝语
    LO("lo"),
    // 乌兹别克语
    UZ("uz"),
    // 法罗语
    FO("fo"),
    // 海地克里奥尔语
    HT("ht"),
    // 普什图语
    PS("ps"),
    // 土库曼语
    TK("tk"),
    // 新挪威语
    NN("nn"),
    // 马耳他语
    MT("mt"),
    // 梵语
    SA("sa"),
    // 缅甸语
    MY("my"),
    // 藏语
    BO("bo"),
    // 马尔加什语
    MG("mg"),
    // 阿萨姆语
    AS("as"),
    // 鞑靼语
    TT("tt"),
    // 夏威夷语
    HAW("haw"),
    // 林加拉语
    LN("ln"),
    // 豪萨语
    HA("ha"),
    // 巴什基尔语
    BA("ba"),
    // 爪哇语
    JW("jw"),
    // 巽他语
    SU("su");

    /**
     * Code string for each language, as returned by getLanguage.
     */
    private final String mLanguage;

    LanguageType(String language) {
        mLanguage = language;
    }

    /**
     * Exact, case-sensitive match on the code; "ru" and "ru-RU" resolve to different constants.
     */
    public static LanguageType fromString(String from) {
        // A null code is treated like an empty one, so it matches the constant whose code is
        // empty.
        if (from == null) {
            from = "";
        }

        // Linear scan in declaration order; the first constant whose code matches is returned.
        for (LanguageType value : values()) {
            if (value.mLanguage.equals(from)) {
                return value;
            }
        }

        // Unknown codes give null rather than a default constant, so callers must check for it.
        return null;
    }

    public String getLanguage() {
        return mLanguage;
    }
}
