/*
 * Keeps the app's share text, image addresses and clause page addresses as companion values, so
 * callers read them as Rule.X without an instance. Each var has a private setter, so only code
 * inside Rule can reassign it; two functions build content share addresses from a numeric id.
 */
package com.garbelor.tourist

class Rule {

    companion object {

        /**
         * Returns the same download page address on every call.
         */
        fun SHARE(): String {
            return "https://tourapp.example/download/tapp.html"
        }

        /**
         * Share image, share text and avatar address, readable anywhere.
         */
        var APP_LOGO = "https://is1-ssl.mzstatic.com/image/thumb/Newsstand118/v4/90/3e/96/903e96de-7f04-5cdf-9860-55e1f1990684/Icon-60@2x.png.png/0x0ss.png"
            private set
        var SHARE_CONTENT = "快来使用伴个桔子游客版吧！"
            private set
        var tnAvatarUrl = "https://share.tourapp.example/image/tuniu_b.png"
            private set

        /**
         * Clause pages grouped by feature, under the same read-only rule as above.
         */
        var GROUP = "http://clause.tourapp.example/OrangeClause/group.html"
            private set
        var RAFFLE = "http://clause.tourapp.example/OrangeClause/raffle.html"
            private set

        var TEMPLATE = "http://clause.tourapp.example/OrangeClause/model.html"
            private set

        var USER = "http://clause.tourapp.example/OrangeClause/user.html"
            private set
        var ORDER = "http://clause.tourapp.example/OrangeClause/t-order.html"
            private set
        var ORDER_CAR = "http://clause.tourapp.example/OrangeClause/t-car-order.html"
            private set
        var AUDIT = "http://clause.tourapp.example/OrangeClause/approve.html"
            private set

        var CASH = "http://clause.tourapp.example/OrangeClause/cash.html"
            private set
        var REWARD = "http://clause.tourapp.example/OrangeClause/reward.html"
            private set

        var BALANCE = "http://clause.tourapp.example/OrangeClause/balance.html"
            private set
        var INTEGRAL = "http://clause.tourapp.example/OrangeClause/integral.html"
            private set


        /**
         * Appends contentId as the id query value, e.g. 42 makes the address end with id=42.
         */
        fun TRAINING_TEXT_IMAGE(contentId: Long): String {
            return "http://share.tourapp.example/share-community/text.php?id=$contentId"
        }

        /**
         * Same pattern for video content; a negative id is inserted unchanged.
         */
        fun TRAINING_VIDEO(contentId: Long): String {
            return "http://share.tourapp.example/share-community/video.php?id=$contentId"
        }

    }

}
