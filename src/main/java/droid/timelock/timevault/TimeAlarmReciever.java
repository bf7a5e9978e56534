package droid.timelock.timevault;

import droid.projectstar.timelock.android.alarm.AlarmReceiver;

/**
 * The splash screen's registration of the decoy alarm receiver.
 */
public class TimeAlarmReciever extends AlarmReceiver {
}
