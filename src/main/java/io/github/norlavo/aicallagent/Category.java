/*
 * Sorts a caller into one of six categories by first searching free text for Chinese and English
 * keywords in a fixed priority, then falling back to the trusted-contact flag and finally to the
 * shape of the phone number. label turns a category into a Chinese display string, with anything
 * unrecognised shown as the unknown-number label.
 */
package io.github.norlavo.aicallagent;

/**
 * Very small rule-based caller classifier.
 */
public final class Category {
    public static final String TAKEOUT = "takeout";
    public static final String DELIVERY = "delivery";
    public static final String SPAM = "spam";
    public static final String SERVICE = "service";
    public static final String CONTACT = "contact";
    public static final String UNKNOWN = "unknown";

    private static final String[] TAKEOUT_KEYS = {"外卖", "送餐", "美团", "饿了么", "配送", "跑腿", "闪送", "买菜", "超市", "奶茶", "咖啡", "餐厅", "饭店", "food", "delivery"};
    private static final String[] DELIVERY_KEYS = {"快递", "物流", "驿站", "顺丰", "圆通", "中通", "申通", "韵达", "极兔", "京东物流", "邮政", "菜鸟", "德邦", "速运", "快件", "包裹", "express", "courier", "parcel"};
    private static final String[] SPAM_KEYS = {"骚扰", "推销", "广告", "中介", "保险", "贷款", "理财", "培训", "招聘", "诈骗", "催收", "荐股", "房产", "装修", "教育", "营销", "外呼", "spam", "telemarket", "marketing", "sales", "promotion"};
    private static final String[] SERVICE_KEYS = {"客服", "官方", "银行", "航空", "运营商", "移动", "联通", "电信", "营业厅", "政务", "医院", "学校", "售后", "service", "support"};

    private Category() {
    }

    /**
     * The first matching list wins and text matches override the contact flag; "express delivery"
     * returns TAKEOUT because "delivery" is a takeout key checked before "express".
     */
    public static String classify(String text, boolean trustedContact, String number) {
        // Null text counts as empty, so only the contact flag and the number decide.
        String lower = text == null ? "" : text.toLowerCase();
        if (!lower.isEmpty()) {
            if (hits(lower, TAKEOUT_KEYS)) return TAKEOUT;
            if (hits(lower, DELIVERY_KEYS)) return DELIVERY;
            if (hits(lower, SPAM_KEYS)) return SPAM;
            if (hits(lower, SERVICE_KEYS)) return SERVICE;
        }
        if (trustedContact) return CONTACT;
        if (looksLikeServiceNumber(number)) return SERVICE;
        return UNKNOWN;
    }

    public static String label(String category) {
        // category must be non-null, since a switch on a null String throws NullPointerException.
        switch (category) {
            case TAKEOUT:
                return "外卖送餐";
            case DELIVERY:
                return "快递物流";
            case SPAM:
                return "广告推销";
            case SERVICE:
                return "客服官方";
            case CONTACT:
                return "通讯录联系人";
            default:
                return "陌生号码";
        }
    }

    private static boolean hits(String lower, String[] keys) {
        for (String key : keys) {
            // Lowercasing the key makes English keys match case-insensitively against the lowered
            // text.
            if (lower.contains(key.toLowerCase())) return true;
        }
        return false;
    }

    private static boolean looksLikeServiceNumber(String number) {
        if (number == null) return false;
        // Keeps digits and '+', so "95-588" becomes "95588" (length 5, service), while "+86…"
        // never matches the 400/800 prefixes.
        String digits = number.replaceAll("[^0-9+]", "");
        if (digits.length() >= 5 && digits.length() <= 6) return true;
        if (digits.startsWith("400") || digits.startsWith("800")) return true;
        // Covers "95"-prefixed numbers of seven or eight characters that the 5–6 length rule
        // misses.
        if (digits.startsWith("95") && digits.length() <= 8) return true;
        return false;
    }
}
