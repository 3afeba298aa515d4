/*
 * A catalogue of text-to-speech voices, each holding a locale tag, a gender and the full voice
 * name as its description. Every constant is built once when the class loads and holds only public
 * final fields. No equals is defined, so voices compare by identity. Several constants share a
 * locale, so locale alone does not pick a voice; only the description tells them apart. The public
 * constructor also lets callers make voices outside this list, with no check that the three values
 * agree.
 */
package com.melsalio.cognitive.speech.service;

public class Voice {
    /**
     * Only two values; the trailing comma after the last one is legal in Java enums and changes
     * nothing.
     */
    public enum Gender {
        Male,
        Female,
    }

    /**
     * Each description has one fixed prefix and ends with the locale and the voice's name in
     * parentheses; in every constant the locale there matches the first constructor argument.
     */
    public static final Voice ArEgHoda = new Voice("ar-EG", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ar-EG, Hoda)");
    /**
     * ar-EG and ar-SA share the language part ar: matching on the full tag separates them, while
     * matching on the language alone returns both.
     */
    public static final Voice ArSaNaayf = new Voice("ar-SA", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ar-SA, Naayf)");
    /**
     * Constant names join the locale's letters in camel case with the voice's name from the
     * description, so BgBg comes from bg-BG.
     */
    public static final Voice BgBgIvan = new Voice("bg-BG", Gender.Male, "Microsoft Server Speech Text to Speech Voice (bg-BG, Ivan)");
    public static final Voice CaEsHerenaRus = new Voice("ca-ES", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ca-ES, HerenaRUS)");
    public static final Voice CsCzJakub = new Voice("cs-CZ", Gender.Male, "Microsoft Server Speech Text to Speech Voice (cs-CZ, Jakub)");
    public static final Voice DaDkHelleRus = new Voice("da-DK", Gender.Female, "Microsoft Server Speech Text to Speech Voice (da-DK, HelleRUS)");
    /**
     * de-AT and de-CH are regional variants kept separate from the three de-DE voices below, so a
     * lookup for one of them does not return the de-DE voices.
     */
    public static final Voice DeAtMichael = new Voice("de-AT", Gender.Male, "Microsoft Server Speech Text to Speech Voice (de-AT, Michael)");
    public static final Voice DeChKarsten = new Voice("de-CH", Gender.Male, "Microsoft Server Speech Text to Speech Voice (de-CH, Karsten)");
    /**
     * Three voices share de-DE and two of them are female, so locale plus gender still leaves two
     * candidates and only the description tells them apart.
     */
    public static final Voice DeDeHedda = new Voice("de-DE", Gender.Female, "Microsoft Server Speech Text to Speech Voice (de-DE, Hedda)");
    public static final Voice DeDeHeddaRus = new Voice("de-DE", Gender.Female, "Microsoft Server Speech Text to Speech Voice (de-DE, HeddaRUS)");
    /**
     * Some descriptions carry a third comma-separated item inside the parentheses, as here, so
     * code that splits the description should not assume exactly two items.
     */
    public static final Voice DeDeStefanApollo = new Voice("de-DE", Gender.Male, "Microsoft Server Speech Text to Speech Voice (de-DE, Stefan, Apollo)");
    public static final Voice ElGrStefanos = new Voice("el-GR", Gender.Male, "Microsoft Server Speech Text to Speech Voice (el-GR, Stefanos)");
    /**
     * Both en-AU voices are female, so choosing between them needs the description.
     */
    public static final Voice EnAuCatherine = new Voice("en-AU", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-AU, Catherine)");
    public static final Voice EnAuHayleyRus = new Voice("en-AU", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-AU, HayleyRUS)");
    public static final Voice EnCaLinda = new Voice("en-CA", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-CA, Linda)");
    public static final Voice EnCaHeatherRus = new Voice("en-CA", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-CA, HeatherRUS)");
    /**
     * en-GB has two female voices and one male voice.
     */
    public static final Voice EnGbSusanApollo = new Voice("en-GB", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-GB, Susan, Apollo)");
    public static final Voice EnGbHazelRus = new Voice("en-GB", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-GB, HazelRUS)");
    public static final Voice EnGbGeorgeApollo = new Voice("en-GB", Gender.Male, "Microsoft Server Speech Text to Speech Voice (en-GB, George, Apollo)");
    public static final Voice EnIeSean = new Voice("en-IE", Gender.Male, "Microsoft Server Speech Text to Speech Voice (en-IE, Sean)");
    /**
     * en-IN, like en-GB above and en-US below, has three voices with both genders present.
     */
    public static final Voice EnInHeeraApollo = new Voice("en-IN", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-IN, Heera, Apollo)");
    public static final Voice EnInPriyaRus = new Voice("en-IN", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-IN, PriyaRUS)");
    public static final Voice EnInRaviApollo = new Voice("en-IN", Gender.Male, "Microsoft Server Speech Text to Speech Voice (en-IN, Ravi, Apollo)");
    /**
     * Two of the three en-US voices are female; nothing in this class marks a default, so any
     * default is the caller's choice.
     */
    public static final Voice EnUsZiraRus = new Voice("en-US", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-US, ZiraRUS)");
    public static final Voice EnUsJessaRus = new Voice("en-US", Gender.Female, "Microsoft Server Speech Text to Speech Voice (en-US, JessaRUS)");
    public static final Voice EnUsBenjaminRus = new Voice("en-US", Gender.Male, "Microsoft Server Speech Text to Speech Voice (en-US, BenjaminRUS)");
    /**
     * es-ES and es-MX are separate locales; es-MX has one voice of each gender.
     */
    public static final Voice EsEsLauraApollo = new Voice("es-ES", Gender.Female, "Microsoft Server Speech Text to Speech Voice (es-ES, Laura, Apollo)");
    public static final Voice EsEsHelenaRus = new Voice("es-ES", Gender.Female, "Microsoft Server Speech Text to Speech Voice (es-ES, HelenaRUS)");
    public static final Voice EsEsPabloApollo = new Voice("es-ES", Gender.Male, "Microsoft Server Speech Text to Speech Voice (es-ES, Pablo, Apollo)");
    public static final Voice EsMxHildaRus = new Voice("es-MX", Gender.Female, "Microsoft Server Speech Text to Speech Voice (es-MX, HildaRUS)");
    public static final Voice EsMxRaulApollo = new Voice("es-MX", Gender.Male, "Microsoft Server Speech Text to Speech Voice (es-MX, Raul, Apollo)");
    public static final Voice FiFiHeidiRus = new Voice("fi-FI", Gender.Female, "Microsoft Server Speech Text to Speech Voice (fi-FI, HeidiRUS)");
    /**
     * French spans three locales: fr-CA with two female voices, fr-CH with one male voice and
     * fr-FR with three voices of both genders.
     */
    public static final Voice FrCaCaroline = new Voice("fr-CA", Gender.Female, "Microsoft Server Speech Text to Speech Voice (fr-CA, Caroline)");
    public static final Voice FrCaHarmonieRus = new Voice("fr-CA", Gender.Female, "Microsoft Server Speech Text to Speech Voice (fr-CA, HarmonieRUS)");
    public static final Voice FrChGuillaume = new Voice("fr-CH", Gender.Male, "Microsoft Server Speech Text to Speech Voice (fr-CH, Guillaume)");
    public static final Voice FrFrJulieApollo = new Voice("fr-FR", Gender.Female, "Microsoft Server Speech Text to Speech Voice (fr-FR, Julie, Apollo)");
    public static final Voice FrFrHortenseRus = new Voice("fr-FR", Gender.Female, "Microsoft Server Speech Text to Speech Voice (fr-FR, HortenseRUS)");
    public static final Voice FrFrPaulApollo = new Voice("fr-FR", Gender.Male, "Microsoft Server Speech Text to Speech Voice (fr-FR, Paul, Apollo)");
    public static final Voice HeIlAsaf = new Voice("he-IL", Gender.Male, "Microsoft Server Speech Text to Speech Voice (he-IL, Asaf)");
    /**
     * hi-IN has one voice of each gender, and only the female voice has a third item in its
     * description.
     */
    public static final Voice HiInKalpanaApollo = new Voice("hi-IN", Gender.Female, "Microsoft Server Speech Text to Speech Voice (hi-IN, Kalpana, Apollo)");
    public static final Voice HiInHemant = new Voice("hi-IN", Gender.Male, "Microsoft Server Speech Text to Speech Voice (hi-IN, Hemant)");
    public static final Voice HrHrMatej = new Voice("hr-HR", Gender.Male, "Microsoft Server Speech Text to Speech Voice (hr-HR, Matej)");
    public static final Voice HuHuSzabolcs = new Voice("hu-HU", Gender.Male, "Microsoft Server Speech Text to Speech Voice (hu-HU, Szabolcs)");
    public static final Voice IdIdAndika = new Voice("id-ID", Gender.Male, "Microsoft Server Speech Text to Speech Voice (id-ID, Andika)");
    public static final Voice ItItCosimoApollo = new Voice("it-IT", Gender.Male, "Microsoft Server Speech Text to Speech Voice (it-IT, Cosimo, Apollo)");
    /**
     * ja-JP has five voices, the largest group in the list, so a lookup by this locale returns the
     * most candidates.
     */
    public static final Voice JaJpAyumiApollo = new Voice("ja-JP", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ja-JP, Ayumi, Apollo)");
    public static final Voice JaJpIchiroApollo = new Voice("ja-JP", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ja-JP, Ichiro, Apollo)");
    public static final Voice JaJpHarukaRus = new Voice("ja-JP", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ja-JP, HarukaRUS)");
    public static final Voice JaJpLuciaRus = new Voice("ja-JP", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ja-JP, LuciaRUS)");
    public static final Voice JaJpEkaterinaRus = new Voice("ja-JP", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ja-JP, EkaterinaRUS)");
    public static final Voice KoKrHeamiRus = new Voice("ko-KR", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ko-KR, HeamiRUS)");
    public static final Voice MsMyRizwan = new Voice("ms-MY", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ms-MY, Rizwan)");
    public static final Voice NbNoHuldaRus = new Voice("nb-NO", Gender.Female, "Microsoft Server Speech Text to Speech Voice (nb-NO, HuldaRUS)");
    public static final Voice NlNlHannaRus = new Voice("nl-NL", Gender.Female, "Microsoft Server Speech Text to Speech Voice (nl-NL, HannaRUS)");
    public static final Voice PlPlPaulinaRus = new Voice("pl-PL", Gender.Female, "Microsoft Server Speech Text to Speech Voice (pl-PL, PaulinaRUS)");
    /**
     * pt-BR and pt-PT are distinct tags; a lookup by the language alone returns all three
     * Portuguese voices.
     */
    public static final Voice PtBrHeloisaRus = new Voice("pt-BR", Gender.Female, "Microsoft Server Speech Text to Speech Voice (pt-BR, HeloisaRUS)");
    public static final Voice PtBrDanielApollo = new Voice("pt-BR", Gender.Male, "Microsoft Server Speech Text to Speech Voice (pt-BR, Daniel, Apollo)");
    public static final Voice PtPtHeliaRus = new Voice("pt-PT", Gender.Female, "Microsoft Server Speech Text to Speech Voice (pt-PT, HeliaRUS)");
    public static final Voice RoRoAndrei = new Voice("ro-RO", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ro-RO, Andrei)");
    /**
     * ru-RU has one voice of each gender.
     */
    public static final Voice RuRuIrinaApollo = new Voice("ru-RU", Gender.Female, "Microsoft Server Speech Text to Speech Voice (ru-RU, Irina, Apollo)");
    public static final Voice RuRuPavelApollo = new Voice("ru-RU", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ru-RU, Pavel, Apollo)");
    public static final Voice SkSkFilip = new Voice("sk-SK", Gender.Male, "Microsoft Server Speech Text to Speech Voice (sk-SK, Filip)");
    public static final Voice SlSiLado = new Voice("sl-SI", Gender.Male, "Microsoft Server Speech Text to Speech Voice (sl-SI, Lado)");
    public static final Voice SvSeHedvigRus = new Voice("sv-SE", Gender.Female, "Microsoft Server Speech Text to Speech Voice (sv-SE, HedvigRUS)");
    public static final Voice TaInValluvar = new Voice("ta-IN", Gender.Male, "Microsoft Server Speech Text to Speech Voice (ta-IN, Valluvar)");
    public static final Voice ThThPattara = new Voice("th-TH", Gender.Male, "Microsoft Server Speech Text to Speech Voice (th-TH, Pattara)");
    public static final Voice TrTrSedaRus = new Voice("tr-TR", Gender.Female, "Microsoft Server Speech Text to Speech Voice (tr-TR, SedaRUS)");
    public static final Voice ViVnAn = new Voice("vi-VN", Gender.Male, "Microsoft Server Speech Text to Speech Voice (vi-VN, An)");
    /**
     * Chinese voices span zh-CN, zh-HK and zh-TW, each with three voices: two female and one male.
     */
    public static final Voice ZhCnHuihuiRus = new Voice("zh-CN", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-CN, HuihuiRUS)");
    public static final Voice ZhCnYaoyaoApollo = new Voice("zh-CN", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-CN, Yaoyao, Apollo)");
    public static final Voice ZhCnKangkangApollo = new Voice("zh-CN", Gender.Male, "Microsoft Server Speech Text to Speech Voice (zh-CN, Kangkang, Apollo)");
    /**
     * Two zh-HK entries share the name at the start of their voice part and differ only in what
     * follows, so matching on a name prefix returns both.
     */
    public static final Voice ZhHkTracyApollo = new Voice("zh-HK", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-HK, Tracy, Apollo)");
    public static final Voice ZhHkTracyRus = new Voice("zh-HK", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-HK, TracyRUS)");
    public static final Voice ZhHkDannyApollo = new Voice("zh-HK", Gender.Male, "Microsoft Server Speech Text to Speech Voice (zh-HK, Danny, Apollo)");
    public static final Voice ZhTwYatingApollo = new Voice("zh-TW", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-TW, Yating, Apollo)");
    public static final Voice ZhTwHanHanRus = new Voice("zh-TW", Gender.Female, "Microsoft Server Speech Text to Speech Voice (zh-TW, HanHanRUS)");
    public static final Voice ZhTwZhiweiApollo = new Voice("zh-TW", Gender.Male, "Microsoft Server Speech Text to Speech Voice (zh-TW, Zhiwei, Apollo)");

    /**
     * Full voice name string; unlike locale and gender, it differs between every pair of
     * constants.
     */
    public final String description;
    public final Gender gender;
    /**
     * Locale tag in language-REGION form, such as en-US; several constants share the same tag.
     */
    public final String locale;

    /**
     * Arguments come in the order locale, gender, description, unlike the field declarations;
     * nothing is checked, so nulls or a description naming another locale are stored as given.
     */
    public Voice(String locale, Gender gender, String description) {
        this.locale = locale;
        this.description = description;
        this.gender = gender;
    }
}
