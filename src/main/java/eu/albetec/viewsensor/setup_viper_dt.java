package eu.albetec.viewsensor;

/**
 * Setup of an old-format sensor whose setup is the same 8-byte form that setup_moskito edits.
 */
public class setup_viper_dt extends setup_moskito {
}
