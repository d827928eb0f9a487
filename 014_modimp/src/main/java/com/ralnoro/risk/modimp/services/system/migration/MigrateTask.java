package com.ralnoro.risk.modimp.services.system.migration;

/**
 * Base for one upgrade step, named by a feature id.
 */
abstract class MigrateTask {

	private final String featureId;

	public MigrateTask(String featureId) {
		this.featureId = featureId;
	}

	public String getFeatureId() {
		return this.featureId;
	}

	/**
	 * This method executes the migration.
	 */
	public abstract boolean preInitUpgrade();

	/**
	 * This method is called after the entities have been initialized.
	 */
	public void postInitUpgrade() {
		throw new UnsupportedOperationException();
	}
}
