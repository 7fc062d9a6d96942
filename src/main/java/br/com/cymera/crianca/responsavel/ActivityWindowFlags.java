/*
 * Static wrappers that set the platform's show-when-locked and turn-screen-on window flags.
 * AlarmeSosActivity only ever has them switched on, while HomeActivity has each flag both set and
 * cleared. Each call applies at once to the given activity and keeps no state of its own.
 */
package br.com.cymera.crianca.responsavel;

import br.com.cymera.crianca.ui.HomeActivity;

public abstract class ActivityWindowFlags {
    public static void showAlarmOverLock(AlarmeSosActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void hideHomeOverLock(HomeActivity activity) {
        activity.setShowWhenLocked(false);
    }

    public static void turnAlarmScreenOn(AlarmeSosActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void turnHomeScreenOff(HomeActivity activity) {
        activity.setTurnScreenOn(false);
    }

    public static void showHomeOverLock(HomeActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnHomeScreenOn(HomeActivity activity) {
        activity.setTurnScreenOn(true);
    }

}
