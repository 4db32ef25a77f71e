/*
 * Stores, restores and applies the app's interface language, and maps region codes to flag images.
 * The chosen language code is kept in TinyDB under the key "language". The static load(Context)
 * resolves that code, detecting and saving one from the device locale on first run, then applies
 * it to the JVM default Locale and to the Context's Resources configuration. An instance records
 * the stored code when it is built, so a later check() can tell its listener that the stored
 * choice has changed since then. getFlag is independent of the rest and turns an upper-case
 * two-letter code into a drawable id, with a generic flag as fallback.
 */
package com.lanrorex.firewall.utility.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lanrorex.firewall.R;
import com.lanrorex.firewall.TinyDB;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Instances only add change detection around a Context and a listener; the static methods can be
 * used without creating one.
 */
public class Language {
    /**
     * Callback run by check() when the stored language no longer matches the one recorded at
     * construction; being functional, it can be passed as a lambda.
     */
    @FunctionalInterface
    public interface ChangeListener{
        void onLanguageChanged();
    }

    /**
     * Used for every TinyDB read and for load(); it is held for the whole life of the instance.
     */
    private final Context context;
    private final ChangeListener listener;
    /**
     * The "en" initializer is always overwritten by the constructor. Neither check() nor load()
     * updates this field, so it stays the code read at construction.
     */
    private String currentLanguage = "en";
    /**
     * Serves two roles: the value getLanguage(Context) returns when nothing is stored, and the
     * code load(Context) saves when the device language is not in the supported list.
     */
    public static final String defaultLocale = "en";

    /**
     * Reads the stored code through a new TinyDB each call. A missing entry returns "en", so
     * callers cannot tell "never chosen" from "chose English"; load(Context) reads with a null
     * default for that reason.
     */
    public static String getLanguage(Context context){
        return new TinyDB(context).getString("language", defaultLocale);
    }

    /**
     * Records the stored code now so that check() has a baseline to compare against later.
     */
    public Language(Context context, ChangeListener listener) {
        this.context = context;
        this.listener = listener;
        currentLanguage = getLanguage(context);
    }

    /**
     * Fires the listener only when the stored code differs from the recorded one and a listener
     * was given. For example, an instance built while "en" was stored sees "fr" after the user
     * picks French elsewhere, so check() calls onLanguageChanged(). Because the recorded value
     * never changes, every later check() on that instance fires again while "fr" stays stored.
     */
    public void check(){
        if(!currentLanguage.equals(getLanguage(context)) && listener != null){
            listener.onLanguageChanged();
        }
    }

    /**
     * Returns the value recorded at construction, not a fresh read; use the static
     * getLanguage(Context) for the current stored value.
     */
    public String getLanguage() {
        return currentLanguage;
    }

    /**
     * Applies the stored language to this instance's context; it does not refresh currentLanguage.
     */
    public void load() {
        Language.load(context);
    }

    @SuppressWarnings("deprecation")
    public static void load(Context context) {
        TinyDB tinyDB = new TinyDB(context);
        // The null default is the sign that no language has been saved yet. Using defaultLocale
        // here would make first-run detection impossible.
        String selectedLanguage = tinyDB.getString("language", null);
        if(selectedLanguage == null){
            // Locale.getLanguage() gives only the language part of the device locale, such as "fr"
            // for a French-in-Canada locale, so it is matched against bare codes.
            selectedLanguage =  Locale.getDefault().getLanguage();
            // The accepted codes come from the supported_lang string array resource. Matching is
            // exact and case-sensitive through List.contains.
            List<String> supportedLocales = Arrays.asList(context.getResources()
                    .getStringArray(R.array.supported_lang));
            // If the array held "fr" and the device were French, "fr" would be saved and applied.
            // A device language missing from the array falls to the else branch.
            if(supportedLocales.contains(selectedLanguage)){
                tinyDB.putString("language", selectedLanguage);
            }else{
                // Both the local value and the stored value become "en", so the unsupported device
                // language is never saved.
                selectedLanguage = defaultLocale;
                tinyDB.putString("language", defaultLocale);
            }
        }
        load(context, selectedLanguage);
    }

    @SuppressWarnings("deprecation")
    public static void load(Context context, String language) {
        // Built from a language code alone, with no country, so region-specific resources are not
        // selected by this Locale.
        Locale locale = new Locale(language);
        try {
            // Changes the default Locale for the whole process, which also affects later
            // Locale.getDefault() calls in getLocale and in load(Context). Any exception is
            // ignored so the Resources update below still runs.
            Locale.setDefault(locale);
        }catch(Exception ignored){}
        Resources resources = context.getResources();
        // The Configuration returned here is changed in place and then passed back to
        // updateConfiguration.
        Configuration config = resources.getConfiguration();
        // Sets the older public field directly, so the locale is still recorded if setLocale is
        // missing at runtime.
        config.locale = locale;
        try {
            // NoSuchMethodError is caught because a runtime without this method throws at call
            // time. The field assignment above then stands alone.
            config.setLocale(locale);
        }catch(NoSuchMethodError ignored){}
        // Pushes the changed configuration into this Resources object, so later string and
        // resource lookups through it use the new locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        try {
            // Guarded in the same way as setLocale, so a runtime lacking this method does not
            // abort load.
            context.getApplicationContext()
                    .createConfigurationContext(config);
        }catch(NoSuchMethodError ignored){}
    }

    /**
     * Builds a Locale from the stored code, which is "en" when nothing is stored. If constructing
     * it throws, the current JVM default Locale is returned instead.
     */
    public static Locale getLocale(Context context) {
        try{
            return new Locale(getLanguage(context));
        }catch(Exception e){
            return Locale.getDefault();
        }
    }

    /**
     * Matching is exact and case-sensitive, so only upper-case codes hit a case: "fr" or "Fr"
     * falls through to the fallback. A null argument throws NullPointerException, as switching on
     * a null String does in Java.
     */
    public static int getFlag(String country) {
        switch (country) {
            // Several codes can share one drawable. Here the codes "NC" and "RE" also return the
            // France flag.
            case "FR", "NC", "RE":
                return R.drawable.vector_flag_france;
            case "BR":
                return R.drawable.vector_flag_brazil;
            // "EN" is accepted beside "US", so an upper-cased English language code also gets the
            // USA flag.
            case "US", "EN":
                return R.drawable.vector_flag_usa;
            case "DZ":
                return R.drawable.vector_flag_algeria;
            case "DE":
                return R.drawable.vector_flag_germany;
            case "SE":
                return R.drawable.vector_flag_sweden;
            case "BE":
                return R.drawable.vector_flag_belgium;
            case "IT":
                return R.drawable.vector_flag_italy;
            case "KE":
                return R.drawable.vector_flag_kenya;
            case "MA":
                return R.drawable.vector_flag_morocco;
            case "CM":
                return R.drawable.vector_flag_cameroon;
            case "CD":
                return R.drawable.vector_flag_democratic_republic_of_congo;
            case "CG":
                return R.drawable.vector_flag_republic_of_the_congo;
            case "TN":
                return R.drawable.vector_flag_tunisia;
            case "CI":
                return R.drawable.vector_flag_ivory_coast;
            case "NL":
                return R.drawable.vector_flag_netherlands;
            case "CH":
                return R.drawable.vector_flag_switzerland;
            case "AD":
                return R.drawable.vector_flag_andorra;
            case "AE":
                return R.drawable.vector_flag_united_arab_emirates;
            case "AF":
                return R.drawable.vector_flag_afghanistan;
            case "AG":
                return R.drawable.vector_flag_antigua_and_barbuda;
            case "AI":
                return R.drawable.vector_flag_anguilla;
            case "AL":
                return R.drawable.vector_flag_albania;
            case "AM":
                return R.drawable.vector_flag_armenia;
            case "AO":
                return R.drawable.vector_flag_angola;
            case "AR":
                return R.drawable.vector_flag_argentina;
            case "AS":
                return R.drawable.vector_flag_american_samoa;
            case "AT":
                return R.drawable.vector_flag_austria;
            case "AU":
                return R.drawable.vector_flag_australia;
            case "AW":
                return R.drawable.vector_flag_aruba;
            case "AZ":
                return R.drawable.vector_flag_azerbaijan;
            case "BA":
                return R.drawable.vector_flag_bosnia_and_herzegovina;
            case "BB":
                return R.drawable.vector_flag_barbados;
            case "BD":
                return R.drawable.vector_flag_bangladesh;
            case "BF":
                return R.drawable.vector_flag_burkina_faso;
            case "BG":
                return R.drawable.vector_flag_bulgaria;
            case "BH":
                return R.drawable.vector_flag_bahrain;
            case "BI":
                return R.drawable.vector_flag_burundi;
            case "BJ":
                return R.drawable.vector_flag_benin;
            case "BM":
                return R.drawable.vector_flag_bermuda;
            case "BN":
                return R.drawable.vector_flag_brunei;
            case "BO":
                return R.drawable.vector_flag_bolivia;
            case "BS":
                return R.drawable.vector_flag_bahamas;
            case "BT":
                return R.drawable.vector_flag_bhutan;
            case "BW":
                return R.drawable.vector_flag_botswana;
            case "BY":
                return R.drawable.vector_flag_belarus;
            case "BZ":
                return R.drawable.vector_flag_belize;
            case "CA":
                return R.drawable.vector_flag_canada;
            case "CK":
                return R.drawable.vector_flag_cook_islands;
            case "CL":
                return R.drawable.vector_flag_chile;
            case "CN":
                return R.drawable.vector_flag_china;
            case "CO":
                return R.drawable.vector_flag_colombia;
            case "CR":
                return R.drawable.vector_flag_costa_rica;
            case "CU":
                return R.drawable.vector_flag_cuba;
            case "CV":
                return R.drawable.vector_flag_cape_verde;
            case "CW":
                return R.drawable.vector_flag_curacao;
            case "CY":
                return R.drawable.vector_flag_cyprus;
            case "CZ":
                return R.drawable.vector_flag_czech_republic;
            case "DJ":
                return R.drawable.vector_flag_djibouti;
            case "DK":
                return R.drawable.vector_flag_denmark;
            case "DM":
                return R.drawable.vector_flag_dominica;
            case "DO":
                return R.drawable.vector_flag_dominican_republic;
            case "EC":
                return R.drawable.vector_flag_ecuador;
            case "EE":
                return R.drawable.vector_flag_estonia;
            case "EG":
                return R.drawable.vector_flag_egypt;
            case "ES":
                return R.drawable.vector_flag_spain;
            case "ET":
                return R.drawable.vector_flag_ethiopia;
            case "FI":
                return R.drawable.vector_flag_finland;
            case "FJ":
                return R.drawable.vector_flag_fiji;
            case "FM":
                return R.drawable.vector_flag_micronesia;
            case "FO":
                return R.drawable.vector_flag_faroe_islands;
            case "GA":
                return R.drawable.vector_flag_gabon;
            case "GB":
                return R.drawable.vector_flag_united_kingdom;
            case "GD":
                return R.drawable.vector_flag_grenada;
            case "GE":
                return R.drawable.vector_flag_georgia;
            case "GG":
                return R.drawable.vector_flag_guernsey;
            case "GH":
                return R.drawable.vector_flag_ghana;
            case "GI":
                return R.drawable.vector_flag_gibraltar;
            case "GL":
                return R.drawable.vector_flag_greenland;
            case "GM":
                return R.drawable.vector_flag_gambia;
            case "GQ":
                return R.drawable.vector_flag_equatorial_guinea;
            case "GR":
                return R.drawable.vector_flag_greece;
            case "GT":
                return R.drawable.vector_flag_guatemala;
            case "GU":
                return R.drawable.vector_flag_guam;
            case "GW":
                return R.drawable.vector_flag_guinea_bissau;
            case "HK":
                return R.drawable.vector_flag_hong_kong;
            case "HN":
                return R.drawable.vector_flag_honduras;
            case "HR":
                return R.drawable.vector_flag_croatia;
            case "HT":
                return R.drawable.vector_flag_haiti;
            case "HU":
                return R.drawable.vector_flag_hungary;
            case "ID":
                return R.drawable.vector_flag_indonesia;
            case "IE":
                return R.drawable.vector_flag_ireland;
            case "IL":
                return R.drawable.vector_flag_israel;
            case "IM":
                return R.drawable.vector_flag_isle_of_man;
            case "IN":
                return R.drawable.vector_flag_india;
            case "IQ":
                return R.drawable.vector_flag_iraq;
            case "IR":
                return R.drawable.vector_flag_iran;
            case "IS":
                return R.drawable.vector_flag_iceland;
            case "JE":
                return R.drawable.vector_flag_jersey;
            case "JM":
                return R.drawable.vector_flag_jamaica;
            case "JO":
                return R.drawable.vector_flag_jordan;
            case "JP":
                return R.drawable.vector_flag_japan;
            case "KG":
                return R.drawable.vector_flag_kyrgyzstan;
            case "KH":
                return R.drawable.vector_flag_cambodia;
            case "KM":
                return R.drawable.vector_flag_comoros;
            case "KR":
                return R.drawable.vector_flag_south_korea;
            case "KW":
                return R.drawable.vector_flag_kwait;
            case "KY":
                return R.drawable.vector_flag_cayman_islands;
            case "KZ":
                return R.drawable.vector_flag_kazakhstan;
            case "LA":
                return R.drawable.vector_flag_laos;
            case "LB":
                return R.drawable.vector_flag_lebanon;
            case "LC":
                return R.drawable.vector_flag_st_lucia;
            case "LI":
                return R.drawable.vector_flag_liechtenstein;
            case "LR":
                return R.drawable.vector_flag_liberia;
            case "LS":
                return R.drawable.vector_flag_lesotho;
            case "LT":
                return R.drawable.vector_flag_lithuania;
            case "LU":
                return R.drawable.vector_flag_luxembourg;
            case "LV":
                return R.drawable.vector_flag_latvia;
            case "LY":
                return R.drawable.vector_flag_libya;
            case "MC":
                return R.drawable.vector_flag_monaco;
            case "MD":
                return R.drawable.vector_flag_moldova;
            case "ME":
                return R.drawable.vector_flag_montenegro;
            case "MG":
                return R.drawable.vector_flag_madagascar;
            case "MK":
                return R.drawable.vector_flag_macedonia;
            case "ML":
                return R.drawable.vector_flag_mali;
            case "MN":
                return R.drawable.vector_flag_mongolia;
            case "MO":
                return R.drawable.vector_flag_macao;
            case "MP":
                return R.drawable.vector_flag_northern_marianas_islands;
            case "MR":
                return R.drawable.vector_flag_mauritania;
            case "MT":
                return R.drawable.vector_flag_malta;
            case "MU":
                return R.drawable.vector_flag_mauritius;
            case "MV":
                return R.drawable.vector_flag_maldives;
            case "MW":
                return R.drawable.vector_flag_malawi;
            case "MX":
                return R.drawable.vector_flag_mexico;
            case "MY":
                return R.drawable.vector_flag_malasya;
            case "MZ":
                return R.drawable.vector_flag_mozambique;
            case "NA":
                return R.drawable.vector_flag_namibia;
            case "NE":
                return R.drawable.vector_flag_niger;
            case "NG":
                return R.drawable.vector_flag_nigeria;
            case "NI":
                return R.drawable.vector_flag_nicaragua;
            case "NO":
                return R.drawable.vector_flag_norway;
            case "NP":
                return R.drawable.vector_flag_nepal;
            case "NZ":
                return R.drawable.vector_flag_new_zealand;
            case "OM":
                return R.drawable.vector_flag_oman;
            case "PA":
                return R.drawable.vector_flag_panama;
            case "PE":
                return R.drawable.vector_flag_peru;
            case "PF":
                return R.drawable.vector_flag_french_polynesia;
            case "PG":
                return R.drawable.vector_flag_papua_new_guinea;
            case "PH":
                return R.drawable.vector_flag_philippines;
            case "PK":
                return R.drawable.vector_flag_pakistan;
            case "PL":
                return R.drawable.vector_flag_poland;
            case "PR":
                return R.drawable.vector_flag_puerto_rico;
            case "PS":
                return R.drawable.vector_flag_palestine;
            case "PT":
                return R.drawable.vector_flag_portugal;
            case "PY":
                return R.drawable.vector_flag_paraguay;
            case "QA":
                return R.drawable.vector_flag_qatar;
            case "RO":
                return R.drawable.vector_flag_romania;
            case "RS":
                return R.drawable.vector_flag_serbia;
            case "RU":
                return R.drawable.vector_flag_russia;
            case "RW":
                return R.drawable.vector_flag_rwanda;
            case "SA":
                return R.drawable.vector_flag_saudi_arabia;
            case "SB":
                return R.drawable.vector_flag_solomon_islands;
            case "SC":
                return R.drawable.vector_flag_seychelles;
            // "SD" and "SS" both return the same drawable.
            case "SD", "SS":
                return R.drawable.vector_flag_sudan;
            case "SG":
                return R.drawable.vector_flag_singapore;
            case "SI":
                return R.drawable.vector_flag_slovenia;
            case "SK":
                return R.drawable.vector_flag_slovakia;
            case "SL":
                return R.drawable.vector_flag_sierra_leone;
            case "SM":
                return R.drawable.vector_flag_san_marino;
            case "SN":
                return R.drawable.vector_flag_senegal;
            case "SO":
                return R.drawable.vector_flag_somalia;
            case "SR":
                return R.drawable.vector_flag_suriname;
            case "ST":
                return R.drawable.vector_flag_sao_tome_and_prince;
            case "SV":
                return R.drawable.vector_flag_el_salvador;
            case "SY":
                return R.drawable.vector_flag_syria;
            case "SZ":
                return R.drawable.vector_flag_swaziland;
            case "TC":
                return R.drawable.vector_flag_turks_and_caicos;
            case "TD":
                return R.drawable.vector_flag_chad;
            case "TG":
                return R.drawable.vector_flag_togo;
            case "TH":
                return R.drawable.vector_flag_thailand;
            case "TJ":
                return R.drawable.vector_flag_tajikistan;
            case "TL":
                return R.drawable.vector_flag_east_timor;
            case "TM":
                return R.drawable.vector_flag_turkmenistan;
            case "TR":
                return R.drawable.vector_flag_turkey;
            case "TT":
                return R.drawable.vector_flag_trinidad_and_tobago;
            case "TW":
                return R.drawable.vector_flag_taiwan;
            case "TZ":
                return R.drawable.vector_flag_tanzania;
            case "UA":
                return R.drawable.vector_flag_ukraine;
            case "UG":
                return R.drawable.vector_flag_uganda;
            case "UY":
                return R.drawable.vector_flag_uruguay;
            case "UZ":
                return R.drawable.vector_flag_uzbekistn;
            case "VA":
                return R.drawable.vector_flag_vatican_city;
            case "VC":
                return R.drawable.vector_flag_st_vincent_and_the_grenadines;
            case "VE":
                return R.drawable.vector_flag_venezuela;
            case "VG":
                return R.drawable.vector_flag_british_virgin_islands;
            case "VI":
                return R.drawable.vector_flag_virgin_islands;
            case "VN":
                return R.drawable.vector_flag_vietnam;
            case "WS":
                return R.drawable.vector_flag_samoa;
            // "XK" is the widely used user-assigned code for Kosovo and is handled like any other
            // two-letter code.
            case "XK":
                return R.drawable.vector_flag_kosovo;
            case "YE":
                return R.drawable.vector_flag_yemen;
            case "ZA":
                return R.drawable.vector_flag_south_africa;
            case "ZM":
                return R.drawable.vector_flag_zambia;
            case "ZW":
                return R.drawable.vector_flag_zimbabwe;
        }
        // Reached for any code with no case above, including the empty string and lower-case
        // input, so the method always returns a valid drawable id.
        return R.drawable.vector_flag_united_nations;
    }

}
