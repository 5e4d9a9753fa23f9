/*
 * For stages 5, 10, 15, 20 and 50 in order, entering a stage must make mapData the very array
 * mapLayers[i], not a copy, and take its width and height from mapWidths[i] and heightTable[i].
 * Stage 50 uses index 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FixedMapsTest extends GameTest {

    @Test
    public void stagesFiveTenFifteenTwentyAndFiftyPlayOnTheirMaps() throws Exception {
        newGameToVillage();
        int[] stages = {5, 10, 15, 20, 50};
        for (int i = 0; i < stages.length; i++) {
            enterStage(stages[i]);
            assertSame(GameCanvas.mapLayers[i], GameCanvas.mapData);
            assertEquals(GameCanvas.mapWidths[i], GameCanvas.mapWidth);
            assertEquals(GameCanvas.heightTable[i], GameCanvas.mapHeight);
            homeByItem();
        }
    }
}
