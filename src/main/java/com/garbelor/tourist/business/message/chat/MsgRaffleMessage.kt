package com.garbelor.tourist.business.message.chat

import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

/**
 * Group raffle message.
 */
@MessageTag("app:RaffleMsg")
class MsgRaffleMessage : MessageContent()
