/*
 * Memory pressure analysis of the cluster, as the other components query it.
 */
package oracle.cluster.wlm.mpa;

public interface MPAModule
{
    boolean isMPAEnabled();

    boolean isMPADataAvailable();

    long getMPAFreeMemThreshold();
}
