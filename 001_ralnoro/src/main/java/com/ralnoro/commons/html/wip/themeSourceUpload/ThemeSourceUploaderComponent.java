/*
 * Spring configuration that, unless disabled, schedules one ThemeSourceUploader on the registrar's
 * task scheduler. configureTasks starts a background thread that checks every 10 seconds until the
 * registrar exposes a scheduler. It then calls startUploadTask, which schedules the uploader to
 * run every 10 seconds and hands it its own future so that it can stop itself. disableUpload is
 * checked once in configureTasks, and sourceBase is read when the uploader is built.
 */
package com.ralnoro.commons.html.wip.themeSourceUpload;

import java.util.concurrent.ScheduledFuture;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
@EnableScheduling
public class ThemeSourceUploaderComponent implements SchedulingConfigurer {
    private static Logger logger = Logger.getLogger(ThemeSourceUploaderComponent.class);
    private boolean disableUpload = false;
    private String sourceBase = "resources";
    /**
     * Kept so that startUploadTask, running later on the waiting thread, can reach the scheduler.
     */
    private ScheduledTaskRegistrar taskRegistrar;
    
    public void setDisableUpload(boolean disableUpload) {
        logger.debug("got a value in disableUpload: " + disableUpload);
        this.disableUpload = disableUpload;
    }

    public void setSourceBase(String sourceBase) {
        logger.debug("got a value for source base: " + sourceBase);
        this.sourceBase = sourceBase;
    }

    public void configureTasks(final ScheduledTaskRegistrar taskRegistrar) {
        logger.debug("configureTasks got called in ThemeSourceUploaderComponent");

        if (this.disableUpload) {
            logger.debug("theme source has been disabled");
            return;
        }
        this.taskRegistrar = taskRegistrar;
        // The wait runs on its own thread, so configureTasks returns at once even while the
        // registrar's scheduler is still null.
        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean available = false;
                while (!available) {
                    available = taskRegistrar.getScheduler() != null;
                    logger.debug("checking for scheduler");
                    if (!available) {
                        try {
                            logger.debug("sleeping");
                            Thread.sleep(10000);
                        } catch(InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                logger.debug("scheduler is available");
                
                startUploadTask();
            }
        });
        t.start();
    }

    private void startUploadTask() {
        ThemeSourceUploader uploader = new ThemeSourceUploader(this.sourceBase);

        // Fixed-rate period of 10000 ms; the uploader receives its future only after this call
        // returns.
        ScheduledFuture future = taskRegistrar.getScheduler().scheduleAtFixedRate(uploader, 10000); 
        uploader.setScheduledFuture(future);

    }

}
