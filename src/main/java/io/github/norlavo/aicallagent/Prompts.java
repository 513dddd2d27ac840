/*
 * Maps a scenario category to two things: the built-in instruction text for the model, and the
 * prefs key that holds an edited version. For example, prefKey("x") gives "prompt_x".
 */
package io.github.norlavo.aicallagent;

/** 各场景的内置提示词，以及它们在 prefs 里的键名。 */
public final class Prompts {

    private Prompts() {}

    public static String prefKey(String category) {
        return "prompt_" + category;
    }

    public static String defaultFor(String category) {
        if (Category.TAKEOUT.equals(category))
            return "对方多半是外卖或跑腿骑手。请对方把东西放门口或前台，不用等机主；问地址就说按订单上的地址送。";
        if (Category.DELIVERY.equals(category))
            return "对方多半是快递员。请对方放快递柜或驿站，不方便就约个时间再送；取件码之类的让对方发短信。";
        if (Category.SPAM.equals(category))
            return "对方多半在推销或做广告。礼貌说明机主不需要，请对方不要再打来，不留任何个人信息。";
        if (Category.SERVICE.equals(category))
            return "对方自称客服或官方机构。问清是哪家、什么事，记下来转告机主；要验证码、转账、点链接一律拒绝。";
        if (Category.CONTACT.equals(category))
            return "对方是机主通讯录里的熟人。语气亲切一些，说机主现在不方便接，问有什么事，答应转告并尽快回电。";
        // Any other category, null included, gets the stranger text. The constants are the
        // receivers of equals, so a null argument never throws.
        return "对方是陌生号码。先问清对方是谁、有什么事，记下来转告机主，不透露机主的任何信息。";
    }
}
