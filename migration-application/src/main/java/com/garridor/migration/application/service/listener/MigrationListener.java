/*
 * Ties the MigrationService beans to application startup, so each of their listeners is started
 * once without any other caller.
 */
package com.garridor.migration.application.service.listener;

import com.garridor.migration.domain.service.MigrationService;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MigrationListener {

    private static final Logger log = LoggerFactory.getLogger(MigrationListener.class);

    private final List<MigrationService<?, ?>> migrationServices;

    public MigrationListener(List<MigrationService<?, ?>> migrationServices) {
        this.migrationServices = migrationServices;
    }

    /**
     * Runs once after construction and starts the listener of every MigrationService bean in list
     * order.
     */
    @PostConstruct
    public void startListeners() {
        for (MigrationService<?, ?> migrationService : migrationServices) {
            // A listener that throws ends the loop, so later services are not started and the
            // exception fails this bean's initialization.
            migrationService.listener();
        }
    }
}
