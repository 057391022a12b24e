/*
 * A policy step rewrites a Policy's flag in place.
 */
package com.selnelor.rmservice.ram.policy;

public interface IPolicy {
    void updateFlag(Policy policy);
}
