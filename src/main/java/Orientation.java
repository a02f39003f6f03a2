/**
 * Holds six slot values that decode fills from codeLength results. firstSlot and secondSlot take
 * the base value, fifthSlot and sixthSlot base+1, and thirdSlot and fourthSlot base+2. rotate
 * keeps each slot in its own offset class.
 */
public final class Orientation {

    public short weightE, weightF, weightH, weightA, weightB, weightC, weightD;

    public byte threshold, phase, mode;

    public short firstSlot, secondSlot, thirdSlot, fourthSlot, fifthSlot, sixthSlot;

    public short step;

    public Orientation() {
        threshold = 20;
        step = 2;
        phase = mode = 0;
        weightE = weightF = weightH = weightA = weightB = weightC =
                firstSlot = secondSlot = thirdSlot = fourthSlot = fifthSlot = sixthSlot = 0;
    }

    /**
     * Shapes 0..5 map to 61 upward in steps of 14, so shape 2 gives 89. Any other shape gives 3.
     */
    private static short codeLength(byte shape) {

        int length = 3;

        if (shape == 0)
            length = 61;
        if (shape == 1)
            length = 75;
        if (shape == 2)
            length = 89;
        if (shape == 3)
            length = 103;
        if (shape == 4)
            length = 117;
        if (shape == 5)
            length = 131;

        return (short) length;
    }

    public final void decode(int key, WitchScreen screen) {

        switch (key) {
            // Key 999 clears all six slots.
            case 999:
                firstSlot = secondSlot = thirdSlot = fourthSlot = fifthSlot = sixthSlot = 0;
                break;

            case 0: {

                // Keys 0-2 draw shapes from 0..2; key 1 passes shape+1 and key 2 shape+2 to
                // codeLength, so they use shapes 1..3 and 2..4.
                byte lastShape, tmpShape, shape = (byte) GameLoopCanvas.randomInt(3);

                firstSlot = codeLength(shape);
                // The condition runs before each step. While screen.connectTiles reports true, the
                // shape advances cyclically through 0..2 and firstSlot is recomputed, at most
                // three times.
                for (int i = 0; screen.connectTiles(this) && i < 3; firstSlot = codeLength(shape), i++)
                    if (++shape > 2)
                        shape = 0;

                // Counts how often each shape is used. Six picks with at most two per shape over
                // three shapes use each shape exactly twice, so every rejection loop can finish.
                byte[] usage = new byte[6];

                usage[shape]++;
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                secondSlot = codeLength(tmpShape);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                fifthSlot = (short) (codeLength(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                sixthSlot = (short) (codeLength(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                thirdSlot = (short) (codeLength(tmpShape) + 2);

                while (usage[lastShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[lastShape]++;

                fourthSlot = (short) (codeLength(lastShape) + 2);
            }
            break;

            case 1: {

                byte tmpShape, shape = (byte) GameLoopCanvas.randomInt(3);

                firstSlot = codeLength((byte) (shape + 1));
                for (int i = 0; screen.connectTiles(this) && i < 3; firstSlot = codeLength((byte) (shape + 1)), i++)
                    if (++shape > 2)
                        shape = 0;

                byte[] usage = new byte[6];

                usage[shape]++;
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                secondSlot = codeLength((byte) (tmpShape + 1));

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                fifthSlot = (short) (codeLength((byte) (tmpShape + 1)) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                sixthSlot = (short) (codeLength((byte) (tmpShape + 1)) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                thirdSlot = (short) (codeLength((byte) (tmpShape + 1)) + 2);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                fourthSlot = (short) (codeLength((byte) (tmpShape + 1)) + 2);
            }
            break;

            case 2: {

                byte tmpShape, shape = (byte) GameLoopCanvas.randomInt(3);

                firstSlot = codeLength((byte) (shape + 2));
                for (int i = 0; screen.connectTiles(this) && i < 3; firstSlot = codeLength((byte) (shape + 2)), i++)
                    if (++shape > 2)
                        shape = 0;

                byte[] usage = new byte[6];

                usage[shape]++;
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                secondSlot = codeLength((byte) (tmpShape + 2));

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                fifthSlot = (short) (codeLength((byte) (tmpShape + 2)) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                sixthSlot = (short) (codeLength((byte) (tmpShape + 2)) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                thirdSlot = (short) (codeLength((byte) (tmpShape + 2)) + 2);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                fourthSlot = (short) (codeLength((byte) (tmpShape + 2)) + 2);
            }
            break;

            case 3: {

                // Five distinct shapes from 0..4, at most one use each. The advance loop wraps any
                // shape above 2 back to 0.
                byte tmpShape, shape = (byte) GameLoopCanvas.randomInt(5);

                firstSlot = codeLength(shape);
                for (int i = 0; screen.connectTiles(this) && i < 3; firstSlot = codeLength(shape), i++)
                    if (++shape > 2)
                        shape = 0;

                byte[] usage = new byte[6];

                usage[shape]++;
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(5)] == 1)
                    ;
                usage[tmpShape]++;
                secondSlot = codeLength(tmpShape);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(5)] == 1)
                    ;
                usage[tmpShape]++;
                fifthSlot = (short) (codeLength(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(5)] == 1)
                    ;
                usage[tmpShape]++;
                sixthSlot = (short) (codeLength(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(5)] == 1)
                    ;
                usage[tmpShape]++;
                // Only five shapes are drawn here, so thirdSlot and fourthSlot share the last one.
                fourthSlot = (short) (codeLength(tmpShape) + 2);

                thirdSlot = (short) (codeLength(tmpShape) + 2);
            }
            break;

            case 4: {

                // Six draws from 0..5 with one use each give a permutation of all six shapes.
                byte lastShape, tmpShape, shape = (byte) GameLoopCanvas.randomInt(6);

                firstSlot = codeLength(shape);
                for (int i = 0; screen.connectTiles(this) && i < 3; firstSlot = codeLength(shape), i++)
                    if (++shape > 2)
                        shape = 0;

                byte[] usage = new byte[6];

                usage[shape]++;
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                secondSlot = codeLength(tmpShape);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                fifthSlot = (short) (codeLength(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                sixthSlot = (short) (codeLength(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                thirdSlot = (short) (codeLength(tmpShape) + 2);

                while (usage[lastShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[lastShape]++;

                fourthSlot = (short) (codeLength(lastShape) + 2);
            }
            break;

            case 5: {

                byte lastShape, tmpShape, shape = (byte) GameLoopCanvas.randomInt(6);

                firstSlot = codeLength(shape);
                for (int i = 0; screen.connectTiles(this) && i < 3; firstSlot = codeLength(shape), i++)
                    if (++shape > 2)
                        shape = 0;

                byte[] usage = new byte[6];

                usage[shape]++;
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                secondSlot = codeLength(tmpShape);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                fifthSlot = (short) (codeLength(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                sixthSlot = (short) (codeLength(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                thirdSlot = (short) (codeLength(tmpShape) + 2);

                while (usage[lastShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[lastShape]++;

                fourthSlot = (short) (codeLength(lastShape) + 2);
            }
            break;
        }
    }

    /**
     * pre is marked mode 5 and becomes a copy of this: direction 5 matches no case in rotate, so
     * nothing is turned. This object's mode is reset only when pre is a different object.
     */
    public final void mirrorFrom(Orientation pre) {
        pre.mode = 5;
        if (pre != this) {
            pre.rotate(5, this);
            mode = 0;
        }
    }

    /**
     * Copies the six slots and phase from source, then cycles four of them one step. The ±1 and ±2
     * adjustments keep every value in its destination slot's offset class. In case 0, first 61,
     * second 75, third 91, fourth 105 become 103, 89, 63, 77. A direction outside 0..3 only
     * copies.
     */
    public final void rotate(int direction, Orientation source) {

        firstSlot = source.firstSlot;
        secondSlot = source.secondSlot;
        fifthSlot = source.fifthSlot;
        sixthSlot = source.sixthSlot;
        thirdSlot = source.thirdSlot;
        fourthSlot = source.fourthSlot;
        phase = source.phase;

        int tmp;

        switch (direction) {
            case 0:
                tmp = fourthSlot - 2;
                fourthSlot = (short) (secondSlot + 2);
                secondSlot = (short) (thirdSlot - 2);
                thirdSlot = (short) (firstSlot + 2);
                firstSlot = (short) tmp;
                break;

            case 1:
                tmp = fifthSlot - 1;
                fifthSlot = (short) (secondSlot + 1);
                secondSlot = (short) (sixthSlot - 1);
                sixthSlot = (short) (firstSlot + 1);
                firstSlot = (short) tmp;
                break;

            case 2:
                tmp = sixthSlot - 1;
                sixthSlot = (short) (secondSlot + 1);
                secondSlot = (short) (fifthSlot - 1);
                fifthSlot = (short) (firstSlot + 1);
                firstSlot = (short) tmp;
                break;

            case 3:
                tmp = thirdSlot - 2;
                thirdSlot = (short) (secondSlot + 2);
                secondSlot = (short) (fourthSlot - 2);
                fourthSlot = (short) (firstSlot + 2);
                firstSlot = (short) tmp;
                break;
        }
    }
}
