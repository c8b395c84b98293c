/*
 * Holds the live player module's log tag and touch event queue limit.
 */
package uts.sdk.modules.txLivePlayer

val TX_LIVE_LOG_TAG: String = "TxLivePlayer";

val TX_LIVE_TOUCH_EVENT_QUEUE_LIMIT: Number = 60;
