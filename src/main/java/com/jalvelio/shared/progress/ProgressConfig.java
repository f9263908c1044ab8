package com.jalvelio.shared.progress;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The beans that word progress messages: the system message bundle of the current language and
 * the speed message factory built on it.
 */
@Configuration
public class ProgressConfig {

    @Bean
    public MessageBundle logMessages() {
        return AppLocale.getCurrent().getLogRes();
    }

    @Bean
    public SpeedMessage.Factory speedMessageFactory(MessageBundle logMessages) {
        return new SpeedMessage.Factory(logMessages);
    }
}
