package com.garbelor.tourist.business.message.chat

import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

/**
 * System message.
 */
@MessageTag("app:SysMsg")
class MsgSysMessage : MessageContent()
