/*
 * Keeps the settings it is given and a logger from the factory under the name "common".
 */
package app.services;

import settings.AppSettings;

import logging.Logger;
import logging.LoggerFactory;

public final class LoggerHolder {
    private final AppSettings settings;
    private final Logger logger;

    public LoggerHolder(AppSettings settings) {
        this.settings = settings;
        logger = LoggerFactory.getLogger("common");
    }
}
