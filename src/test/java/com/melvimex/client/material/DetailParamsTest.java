package com.melvimex.client.material;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class DetailParamsTest {
    private static DetailParams read(String json) {
        return DetailParams.read(JsonParser.parseString(json).getAsJsonObject(), DetailParams.DEFAULT);
    }

    @Test
    void clampsAndCarriesTheEndDisplacement() {
        // A displacement past its range clamps, and the end displacement follows it.
        DetailParams high = read("{\"displacement\": 0.5}");
        assertEquals(0.2f, high.displacement());
        assertEquals(0.2f, high.endDisplacement());
        // An end displacement alone keeps the base displacement; coverage has a floor.
        DetailParams end = read("{\"end_displacement\": 0.05, \"joint_coverage\": 0}");
        assertEquals(DetailParams.DEFAULT.displacement(), end.displacement());
        assertEquals(0.05f, end.endDisplacement());
        assertEquals(0.02f, end.jointCoverage());
    }
}
