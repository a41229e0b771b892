// Stand-in for the glasses/watch vendor SDK's feature table (SJUniWatch.functionSupportState), not
// served: what the device does, read after each bind; above 0 means supported.
package com.dornerex.sdk

data class FunctionSupportState(
    val supportAlarmState: Int = 0,
    val supportAlarmRemark: Int = 0,
    val supportAppChangeLanguage: Int = 0,
    val supportSedentaryReminder: Int = 0,
    val supportDrinkWaterReminder: Int = 0,
    val supportRebootDevice: Int = 0,
    val supportTimeUnitSwitch: Int = 0,
    val supportFindPhoneState: Int = 0,
    val supportFindDeviceState: Int = 0,
    val supportCameraControlState: Int = 0,
    val supportSleepState: Int = 0,
    val supportOtaState: Int = 0,
    val supportWristScreenState: Int = 0,
    val supportStepGoal: Int = 0,
    val supportCalorieGoal: Int = 0,
    val supportActDurationGoal: Int = 0,
    val supportAutoRate: Int = 0,
    val supportSportHeartRateAlert: Int = 0,
    val supportQuietHeartRateAlert: Int = 0,
    val supportNotifyMsgState: Int = 0,
    val supportWeatherState: Int = 0,
    val supportEmergencyContact: Int = 0,
    val supportContactState: Int = 0,
    val maxContacts: Int = 0,
    val supportBloodOxygenState: Int = 0,
    val supportTransferMusicState: Int = 0
)
