package com.garbelor.tourist

open class Linker {
    companion object {
        /**
         * Unlike the properties below, this address comes from a function, which returns the same
         * constant on every call.
         */
        fun shareAppDownload(): String { return "https://tourapp.example/download/tapp.html" }

        /** 用户协议 */
        val ruleUser = "http://clause.tourapp.example/OrangeClause/user.html"

        /** 隐私政策 */
        val rulePrivacy = "http://clause.tourapp.example/OrangeClause/privacy.html"

        /** 订单规则 */
        val ruleOrder = "http://clause.tourapp.example/OrangeClause/t-order.html"

        /** 接送类订单规则 */
        val ruleOrderCar = "http://clause.tourapp.example/OrangeClause/t-car-order.html"

        /** App应用分享logo */
        val shareAppLogo = "https://is1-ssl.mzstatic.com/image/thumb/Newsstand118/v4/90/3e/96/903e96de-7f04-5cdf-9860-55e1f1990684/Icon-60@2x.png.png/0x0ss.png"

        val tnAvatarUrl = "https://share.tourapp.example/image/tuniu_b.png"

        /** App应用分享描述 */
        val shareAppDownloadText = "为爱旅行、爱生活的你寻找最专业向导，提供最优质的讲解！"

        /** 微信小程序不兼容的链接 */
        val shareWxAppletCompatUrl = "https://share.tourapp.example/share-demand/unsupport.html"
    }
}
