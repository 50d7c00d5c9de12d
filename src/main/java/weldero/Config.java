/*
 * Settings for Log's UDP copy of each line; a null host turns it off.
 */
package weldero;

/**
 * Configuration data
 */
public class Config
{
   static String logHost = null;
   static int logPort = 1500;
}
