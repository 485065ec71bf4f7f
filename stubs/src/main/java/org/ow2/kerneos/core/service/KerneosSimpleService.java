package org.ow2.kerneos.core.service;

/**
 * Stand-in for the platform's marker interface of the services that a remote client calls.
 */
public interface KerneosSimpleService {
}
