/*
 * Names the entries of the configurator's shared map. Each key is paired with a value of the type
 * its with… setter takes, and readers cast it back through ViewPlus.getConfiguration.
 */
package cn.jalsavo.vplus.core.app;

/**
 * Keys of the values the configurator keeps.
 */
public enum ConfigKeys {
    /** true once configure() has run */
    CONFIG_READY,
    APPLICATION_CONTEXT,
    /** the activity that hosts the current pages */
    ACTIVITY,
    HANDLER,
    DEBUG,
    MODE,
    VERSION_CODE,
    VERSION_NAME,
    IS_DEVICE_ROOTED,
    THEME_COLOR,
    ICON,
    /** a Long, in milliseconds */
    EXIT_APP_WAIT_TIME,
    WEB_HOST,
    ALLOW_ACCESS_URL_HOSTS,
    WEB_USER_AGENT,
    PASSWORD_MODULUS,
    APP_FIRST_LAUNCHED,
    START_OTHER_ACTIVITY,
    START_THIRD_WEB_VIEW_DELEGATE,
    /** the common headers/params the app's own H5 pages are loaded with */
    SELF_H5_COMM_PARAMS,
}
