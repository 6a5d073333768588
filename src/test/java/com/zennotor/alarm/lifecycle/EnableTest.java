package com.zennotor.alarm.lifecycle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import org.junit.jupiter.api.Test;

class EnableTest extends AlarmTestBase {

    @Test
    void enablesInFreeMode() {
        assertTrue(plugin.isEnabled());
        assertTrue(logged("Premium: Inaktiv"));
    }
}
