/*
 * Checks start-up effects and the web endpoints of the running program through a client bound to
 * its random port.
 */
package com.tordelin.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordelin.core.quartz.InspectorJob;
import com.tordelin.core.quartz.LinkCheckJob;
import com.tordelin.curator.CuratorOps;
import com.tordelin.quartz.QuartzJobFactory;
import com.tordelin.quartz.ScheduleJob;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

class CoreAppTest extends CoreTestBase {

    @Autowired
    private CuratorOps curatorOps;

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startRegistersNodeAndSchedulesBothJobs() {
        // The node path this program registered must exist in ZooKeeper.
        assertThat(curatorOps.checkExists(SiteInfo.fulPath)).isTrue();
        // Compares job classes only, so names and groups do not matter here.
        assertThat(QuartzJobFactory.getAllWork().stream().map(ScheduleJob::getClazz).collect(Collectors.toList()))
                .containsExactlyInAnyOrder(InspectorJob.class, LinkCheckJob.class);
    }

    @Test
    void versionListsTheChildrenOfVersionXml() {
        String page = rest.getForObject("/site/version", String.class);
        // Expects the page as one pre block whose first line is the name entry, ended by the
        // platform line separator.
        assertThat(page).startsWith("<pre>name:front-core" + System.lineSeparator()).contains("version:1.0.0").endsWith("</pre>");
    }

    @Test
    void logEndpointsSetTheRootLevel() {
        // info comes last, so the root level ends at INFO for later tests in the same program.
        for (String level : new String[] {"debug", "error", "off", "info"}) {
            assertThat(rest.getForObject("/log/" + level, Boolean.class)).isTrue();
            // The get endpoint returns the level name in upper case, as Logback prints it.
            assertThat(rest.getForObject("/log/get", String.class)).isEqualTo(level.toUpperCase());
        }
    }
}
