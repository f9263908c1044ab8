/*
 * Contract for OS-specific process setup, run through initialise.
 */
package com.jalvelio.backup5.updater.services;

public interface InitialisationService
{
    void initialise();
}
