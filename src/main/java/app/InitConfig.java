package app;

/**
 * Settings handed to CardHolderService.init; the service takes its server from ApiConstants.
 */
public class InitConfig {
}
