package eu.albetec.viewsensor;

/**
 * Setup of an old-format sensor whose setup is the same 8-byte form that setup_moskito edits.
 */
public class setup_kapture extends setup_moskito {
}
