/*
 * Registers one of two SleepPreventingContextFactory beans, chosen by platform condition. On
 * Windows each created context is a Win32SleepPreventingContext built from the given context
 * string and the text provider; elsewhere the IGNORED_CONTEXT_FACTORY constant is returned.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.service.tasks.SleepPreventingContextFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
class SleepPreventingContextFactoryImpl {
  @Bean
  @Conditional(WindowsCondition.class)
  SleepPreventingContextFactory windowsSleepPreventingContext(StringResource textProvider) {
    return context -> new Win32SleepPreventingContext(context, textProvider);
  }

  @Bean
  @Conditional(NotWindowsCondition.class)
  SleepPreventingContextFactory ignoredSleepPreventingContext() {
    return SleepPreventingContextFactory.IGNORED_CONTEXT_FACTORY;
  }
}
