/*
 * Stand-in for the push service SDK's configuration, which can't be had here. The stand-in
 * configuration manager needs nothing from it.
 */
package com.evdenor.manager;

public class EvdeNorConfig {
}
