/*
 * Keeps help tags and FAQ entries in a process-wide singleton, seeded with built-in defaults.
 * replace swaps in a payload's lists, and lookups read whatever lists are current.
 */
package com.braririo.app.data

object HelpCatalog {
    @Volatile var tags: List<HelpTag> = listOf(
        HelpTag("browse", "浏览与收藏"),
        HelpTag("account", "账号安全"),
    )
        private set

    @Volatile var faqs: List<HelpFaq> = listOf(
        HelpFaq(
            "browse_scope",
            "browse",
            "这个版本支持什么？",
            "可以浏览真实商品、搜索游戏、收藏商品、提交问题和跟进回复，并在详情页携带商品编号咨询客服。当前版本不支持 App 内下单或付款。",
        ),
        HelpFaq(
            "browse_data",
            "browse",
            "加载失败怎么办？",
            "检查网络后重试。我们只显示接口返回或已缓存的真实商品，不使用演示商品替代库存。",
        ),
        HelpFaq(
            "account_recovery",
            "account",
            "忘记密码怎么办？",
            "先在登录状态下通过“我的→找回邮箱”绑定并验证邮箱。忘记密码时，在登录页选择找回密码，填写已验证邮箱，收到邮件后打开限时链接设置新密码。没有绑定邮箱时可通过“帮助与反馈”验证联系邮箱后提交求助，仍需核验原账号归属，不能保证恢复。",
        ),
        HelpFaq(
            "account_delete",
            "account",
            "怎样注销账号或删除资料？",
            "登录后进入“我的→账号安全→注销账号”，阅读资料处理说明，验证当前密码并勾选确认即可自助注销。注销无法恢复，确认页会说明哪些资料清除、哪些必要记录保留。如有未结支付流水或待交付订单，请先通过“帮助与反馈”处理；承担最后管理职责的账号需先交接。无法登录可先找回密码；其他资料问题可通过“帮助与反馈”提出，不要在工单中发送密码或验证码。",
        ),
    )
        private set

    fun replace(payload: HelpPayload) {
        // If either list is empty, both current lists are kept, so a partial payload cannot blank
        // the catalog.
        if (payload.tags.isNotEmpty() && payload.faqs.isNotEmpty()) {
            tags = payload.tags
            faqs = payload.faqs
        }
    }

    /**
     * Returns null when nothing matches; with duplicate ids the first entry wins.
     */
    fun faq(id: String): HelpFaq? = faqs.firstOrNull { it.id == id }
    fun faqsOf(tagId: String): List<HelpFaq> = faqs.filter { it.tagId == tagId }
}
