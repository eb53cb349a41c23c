package com.example

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide singleton state. MutableStateFlow fields notify their collectors when they change,
 * but the plain var fields emit nothing, so observers never see updates to them.
 */
object AutomationController {
    val isSingleModeEnabled = MutableStateFlow<Boolean>(false)
    val isAutoChangeEnabled = MutableStateFlow<Boolean>(false)
    var targetUsername = ""
    
    val isFailureNotificationEnabled = MutableStateFlow<Boolean>(false)
    val failureNotificationThreshold = MutableStateFlow<Int>(3)
    var consecutiveFailures = 0

    // Task Limiter settings
    val isTaskLimitEnabled = MutableStateFlow<Boolean>(false)
    val taskLimitCount = MutableStateFlow<Int>(10)
    val taskLimitMinutes = MutableStateFlow<Int>(5)

    // Auto ID Change Threshold settings
    val isAutoIdChangeThresholdEnabled = MutableStateFlow<Boolean>(false)
    val autoIdChangeThreshold = MutableStateFlow<Int>(3)

    // Auto Account Switcher settings
    var currentIdChangeCount = 0
    val isMaxIdChangesEnabled = MutableStateFlow<Boolean>(false)
    val maxIdChanges = MutableStateFlow<Int>(5)

    // Alarm Bell settings
    val isAlarmEnabled = MutableStateFlow<Boolean>(true)
    val selectedAlarmIndex = MutableStateFlow<Int>(0)

    // Task Speed Optimizer settings
    val isTaskSpeedEnabled = MutableStateFlow<Boolean>(false)
    /**
     * Default is 5000 ms, which is 5 seconds.
     */
    val taskSpeedDelayMs = MutableStateFlow<Long>(5000L)
    var lastTaskFoundTime: Long = 0

    /**
     * This is a plain list, not a flow, so appending to it triggers no update for collectors.
     */
    val completedTasksTimestamps = mutableListOf<Long>()

    val isLiveStatsEnabled = MutableStateFlow(true)
    val completedTaskCount = MutableStateFlow(0)
    val cancelledTaskCount = MutableStateFlow(0)

    val isReloadLikeEnabled = MutableStateFlow(false)
    val isAutoReloadEnabled = MutableStateFlow(true)
    val isAutoLikeEnabled = MutableStateFlow(true)

    val isSkipSettingEnabled = MutableStateFlow(false)
    val skipThreshold = MutableStateFlow(3)
    var currentSkipErrorCount = 0
    
    var isYoutubeSubscribePending = false
    var youtubeSubscribeClicked = false
    var isTelegramJoinPending = false
    var telegramJoinClicked = false
    var telegramTimerStarted = false
    var clickTimerStarted = false
    var isTaskPending = false
    var followClicked = false
    var currentAccountIndex = 0

    // Dialog visibility controls
    val showIdWarningDialog = MutableStateFlow<Boolean>(false)
    val showTasksFinishedDialog = MutableStateFlow<Boolean>(false)

    /**
     * Plain var with no flow behind it, so nothing observes when it flips.
     */
    var isAutoChanging = false
}
