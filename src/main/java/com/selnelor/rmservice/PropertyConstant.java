/*
 * Collects system property keys, along with string values those properties may hold, as shared
 * constants. HiRMService reads and writes SYS_DDR_IR_RESUME.
 */
package com.selnelor.rmservice;

public class PropertyConstant {
    public static final String PERSIST_PROP_STR_BOOTOP_TYPE = "persist.service.strbootop.type";
    public static final String PERSIST_SYS_BOOTUP = "persist.sys.bootup";
    public static final String PROP_SERVICE_BOOTOP_TYPE = "prop.service.bootop.type";
    public static final String BOOTOP_TYPE_VIDEO = "bootvideo";
    public static final String BOOTOP_TYPE_ANIM = "bootanim";

    /**
     * The boot animation watches service.bootanim.exit to know when to quit; init.svc.bootanim is
     * init's status property for the bootanim service and reads "running" while it runs.
     */
    public static final String SERVICE_BOOTANIM_EXIT = "service.bootanim.exit";
    public static final String BOOTANIM_STATUS = "init.svc.bootanim";
    public static final String BOOTANIM_STATE_RUN = "running";

    public static final String SERVICE_STATE_RUN = "run";
    public static final String SERVICE_STATE_PENDING = "pending";
    public static final String SERVICE_STATE_END = "end";
    public static final String PERSIST_SYS_RESUME_POSITION = "persist.sys.resume_pre_position";

    public static final String SERVICE_SUSPEND_STATE = "service.suspend.state";

    public static final String SERVICE_BOOTVIDEO_VOLUME = "service.bootvideo.volume";
    public static final String SERVICE_BOOTVIDEO_MUTE = "service.bootvideo.mute";

    public static final String SYS_STR_ENABLE = "sys.str.enable";
    public static final String SYS_DDR_IR_RESUME = "sys.ddr.ir.resume";

    public static final String PERSIST_SYS_WIFI_MODE = "persist.sys.wifi.mode";
    public static final String WIFI_MODE_WOW = "wow";

    public static final String PROP_TIF_MODE = "ro.config.hisi.tif_mode";

    /**
     * Init's control properties: setting one to a service name makes init restart or stop that
     * service.
     */
    public static final String CTL_RESTART = "ctl.restart";
    public static final String CTL_STOP = "ctl.stop";

    public static final String PERSIST_SYS_STR_RESUME_TVPLAY = "persist.sys.str.resumetvplay";
}
