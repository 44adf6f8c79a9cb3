/*
 * Holds the shared identifiers of the ad system: provider ids, log levels, integer parameter keys
 * and module bit flags. Provider keys are built from the provider's ordinal shifted left by 8.
 * Each provider therefore owns a block of 256 keys, and offset 0 of that block is its flags key.
 * GetParamsKeyBaseForProvider computes the same base at run time. Module values are single bits,
 * and First, Next and Last let callers walk them from the lowest bit to the highest.
 */
package com.obvovel.adsystem;

public class Parameters
{
    /**
     * The declaration order is part of the key layout. asInt returns the ordinal, fromInt maps it
     * back, and each provider's EKey block is derived from it, so inserting or reordering a
     * constant moves the keys of every provider after it.
     */
    public enum EProviders
    {
        UNKNOWN,
        ADJUST,
        ADMOB,
        AMAZON,
        APPLOVIN,
        FEISHU,
        OBVOVEL,
        TAKU,
        VUNGLE;

        public int asInt()
        {
            return ordinal();
        }

        /**
         * Reverses asInt through explicit cases 1 to 8 that follow the declaration order. Zero,
         * negative values and anything above 8 give UNKNOWN: fromInt(9) returns UNKNOWN, where
         * values()[9] would throw ArrayIndexOutOfBoundsException.
         */
        public static EProviders fromInt(int x)
        {
            switch (x)
            {
            case 1:
                return ADJUST;

            case 2:
                return ADMOB;

            case 3:
                return AMAZON;

            case 4:
                return APPLOVIN;

            case 5:
                return FEISHU;

            case 6:
                return OBVOVEL;

            case 7:
                return TAKU;

            case 8:
                return VUNGLE;

            default:
                return UNKNOWN;
            }
        }

        /**
         * Returns a fixed display string for each constant, written out literally rather than
         * taken from name(), so renaming a constant does not change what is shown.
         */
        public String GetName()
        {
            switch (this)
            {
            case ADJUST:
                return "Adjust";

            case ADMOB:
                return "AdMob";

            case AMAZON:
                return "Amazon";

            case APPLOVIN:
                return "AppLovin";

            case FEISHU:
                return "Feishu";

            case OBVOVEL:
                return "Obvovel";

            case TAKU:
                return "Taku";

            case VUNGLE:
                return "Vungle";

            case UNKNOWN:
                    return "Unknown";

            default:
                    return "None";
            }
        }
    }

    /**
     * Ordered from least to most output, and asInt exposes the ordinal (NONE is 0, ALL is 3), so
     * reordering these constants changes the number each level is passed as.
     */
    public enum ELogLevels
    {
        NONE,
        BASIC,
        DETAILED,
        ALL;

        public int asInt()
        {
            return ordinal();
        }
    }

    /**
     * Both overloads give the first key of a provider's block; the int form works from a raw id.
     * Id 2 gives 2 << 8 = 0x200, so that provider's keys span 0x200 to 0x2FF.
     */
    public static int GetParamsKeyBaseForProvider(EProviders provider)
    {
        return GetParamsKeyBaseForProvider(provider.asInt());
    }

    public static int GetParamsKeyBaseForProvider(int providerId)
    {
        return providerId << 8;
    }

    /**
     * Integer keys for configuration values. Keys from 0x10000 upward sit far above every provider
     * block: the highest block, 8 << 8, ends at 0x8FF, so the two ranges never clash. Within the
     * high range the second byte groups keys by feature, so the communicator keys, for example,
     * all lie in 0x102xx.
     */
    public static class EKey
    {
        public static final int ADSYSTEM_LOG_LEVEL = 0x20000;
        public static final int COMMUNICATOR_APP_ID = 0x10200;
        public static final int COMMUNICATOR_LANGUAGE = 0x10202;
        public static final int COMMUNICATOR_RETRY_COUNT = 0x10203;
        public static final int COMMUNICATOR_SECRET_KEY = 0x10201;
        public static final int DLC_MIN_VERSION = 0x10300;
        public static final int DLC_MAX_VERSION = 0x10301;
        public static final int DLC_FILES_PATH = 0x10302;
        /**
         * Provider keys are the provider's block base plus an offset counting up from 1. For
         * example, the constant with ordinal 1 gives (1 << 8) + 1 = 0x101 for its first key. These
         * are computed from ordinal() when the class loads, so they always follow the current enum
         * order.
         */
        public static final int ADJUST_APP_TOKEN = (EProviders.ADJUST.asInt() << 8) + 1;
        public static final int ADJUST_APP_SECRET = (EProviders.ADJUST.asInt() << 8) + 2;
        public static final int ADJUST_USE_SANDBOX_ENVIRONMENT = (EProviders.ADJUST.asInt() << 8) + 3;
        public static final int ADJUST_FACEBOOK_APP_ID = (EProviders.ADJUST.asInt() << 8) + 4;
        /**
         * Offset 0 of each block is the provider's flags key, equal to GetParamsKeyBaseForProvider
         * for that provider.
         */
        public static final int ADJUST_FLAGS = EProviders.ADJUST.asInt() << 8;
        public static final int ADMOB_BANNERS_AD_UNIT_ID = (EProviders.ADMOB.asInt() << 8) + 1;
        public static final int ADMOB_ENABLE_TEST_ADS = (EProviders.ADMOB.asInt() << 8) + 2;
        public static final int ADMOB_FLAGS = EProviders.ADMOB.asInt() << 8;
        public static final int AMAZON_APP_KEY = (EProviders.AMAZON.asInt() << 8) + 1;
        public static final int AMAZON_FLAGS = EProviders.AMAZON.asInt() << 8;
        public static final int APPLOVIN_SDK_KEY = (EProviders.APPLOVIN.asInt() << 8) + 1;
        public static final int APPLOVIN_FLAGS = EProviders.APPLOVIN.asInt() << 8;
        public static final int FEISHU_APP_ID = (EProviders.FEISHU.asInt() << 8) + 1;
        public static final int FEISHU_CHANNEL_NAME = (EProviders.FEISHU.asInt() << 8) + 2;
        public static final int FEISHU_DELAY_INIT = (EProviders.FEISHU.asInt() << 8) + 3;
        public static final int FEISHU_FLAGS = EProviders.FEISHU.asInt() << 8;
        public static final int OBVOVEL_FLAGS = EProviders.OBVOVEL.asInt() << 8;
        public static final int TAKU_APP_ID = (EProviders.TAKU.asInt() << 8) + 1;
        public static final int TAKU_APP_KEY = (EProviders.TAKU.asInt() << 8) + 2;
        public static final int TAKU_ENABLE_TEST_ADS = (EProviders.TAKU.asInt() << 8) + 3;
        public static final int TAKU_FLAGS = EProviders.TAKU.asInt() << 8;
        public static final int VUNGLE_APP_ID = (EProviders.VUNGLE.asInt() << 8) + 1;
        public static final int VUNGLE_PLACEMENT_ID = (EProviders.VUNGLE.asInt() << 8) + 2;
        public static final int VUNGLE_FLAGS = EProviders.VUNGLE.asInt() << 8;
        public static final int NORDCURRENTOFFERWALL_MARKET_ID = 0x10800;
        public static final int NORDCURRENTINTERSTITIALS_LANGUAGES = 0x10700;
        public static final int VIDEO_AUTOMATIC_LOADING = 0x10e00;
        public static final int VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS = 0x10e01;
        public static final int PRIVACY_IS_CHINA_BUILD = 0x10c00;
    }

    /**
     * Each module is a single bit, so several can be combined into one int mask with |; NONE is
     * the empty mask.
     */
    public static class EModule
    {
        public static final int NONE                     = 0;
        /**
         * ~0 sets all 32 bits (value -1), so (mask & ANY) != 0 holds for any mask with at least
         * one module set.
         */
        public static final int ANY                      = ~0;
        /**
         * FIRST and LAST alias the lowest and highest module bits for use as loop bounds, sharing
         * their values with ADVERTISERS and VIDEO.
         */
        public static final int FIRST                    = 1 << 0;
        public static final int ADVERTISERS              = 1 << 0;
        public static final int BANNERS                  = 1 << 1;
        public static final int COMMUNICATOR             = 1 << 2;
        public static final int DLC                      = 1 << 3;
        public static final int EVENTS                   = 1 << 4;
        public static final int FRIENDS                  = 1 << 5;
        public static final int INTERSTITIALS            = 1 << 6;
        public static final int OBVOVEL_INTERSTITIAL = 1 << 7;
        public static final int OBVOVEL_OFFERWALL    = 1 << 8;
        public static final int OFFERS                   = 1 << 9;
        public static final int OFFERWALLS               = 1 << 10;
        public static final int POINTS                   = 1 << 11;
        public static final int PRIVACY                  = 1 << 12;
        public static final int SAVES                    = 1 << 13;
        public static final int VIDEO                    = 1 << 14;
        /**
         * Has to stay equal to the top module bit; a module added above VIDEO without moving LAST
         * would be skipped by walks from First to Last.
         */
        public static final int LAST                     = 1 << 14;

        /**
         * Names exactly one value. A combined mask such as BANNERS | DLC (2 | 8 = 10) matches no
         * case and returns "Unknown", and so does the bit just past LAST.
         */
        public static String GetName(int module)
        {
            switch (module)
            {
                case ADVERTISERS:
                    return "Advertisers";
                case BANNERS:
                    return "Banners";
                case COMMUNICATOR:
                    return "Communicator";
                case DLC:
                    return "DLC";
                case EVENTS:
                    return "Events";
                case FRIENDS:
                    return "Friends";
                case INTERSTITIALS:
                    return "Interstitials";
                case OBVOVEL_INTERSTITIAL:
                    return "Obvovel Interstitial";
                case OBVOVEL_OFFERWALL:
                    return "Obvovel Offerwall";
                case OFFERS:
                    return "Offers";
                case OFFERWALLS:
                    return "Offerwalls";
                case POINTS:
                    return "Points";
                case PRIVACY:
                    return "Privacy";
                case SAVES:
                    return "Saves";
                case VIDEO:
                    return "Video";
                // FIRST and LAST need no cases of their own, since a switch cannot repeat the
                // values they share with ADVERTISERS and VIDEO.
                case ANY:
                    return "Any";
                case NONE:
                    return "None";
                default:
                    return "Unknown";
            }
        }

        public static int First()
        {
            return FIRST;
        }

        public static int Last()
        {
            return LAST;
        }

        /**
         * Shifts to the next higher bit: Next(BANNERS) = 2 << 1 = 4 = COMMUNICATOR. A loop of the
         * form m = First(); m <= Last(); m = Next(m) visits every module, because Next(LAST) gives
         * 1 << 15, which is above LAST and ends the loop.
         */
        public static int Next(int module)
        {
            return module << 1;
        }
    }
}
