/**
 * One board cell and the die on it. setup fills the six face sprites from firstFaceSprite results.
 * topSprite and tumbleSprite take the base value, leftSprite and tumbleSideSprite base+1, and
 * tumbleBackSprite and rightSprite base+2. roll keeps each face in its own offset class.
 */
public final class Orientation {

    public short x, y, dropY, dropSpeed, spawnInterval, collectTimer, dropDelay;

    public byte reveal, wild, status;

    public short topSprite, tumbleSprite, tumbleBackSprite, rightSprite, leftSprite, tumbleSideSprite;

    public short wildSprite;

    /**
     * Every field starts at 0 except reveal, which is 20, and wildSprite, which is 2. dropDelay is
     * not listed and keeps its Java default of 0.
     */
    public Orientation() {
        reveal = 20;
        wildSprite = 2;
        wild = status = 0;
        x = y = dropY = dropSpeed = spawnInterval = collectTimer =
                topSprite = tumbleSprite = tumbleBackSprite = rightSprite = leftSprite = tumbleSideSprite = 0;
    }

    /**
     * The bases step by 14 from 61 for shapes 0 to 5, so adding a face offset of 1 or 2 never
     * reaches the next base. Any other shape gives 3.
     */
    private static short firstFaceSprite(byte shape) {

        int sprite = 3;

        if (shape == 0)
            sprite = 61;
        if (shape == 1)
            sprite = 75;
        if (shape == 2)
            sprite = 89;
        if (shape == 3)
            sprite = 103;
        if (shape == 4)
            sprite = 117;
        if (shape == 5)
            sprite = 131;

        return (short) sprite;
    }

    /**
     * Fills the six faces of a new die according to key. Key 999 clears all six to 0, and an
     * unlisted key leaves them as they were; wild, status and positions are not touched. Each key
     * draws the top shape first, re-picking it while screen.connectTiles(this) reports true. It
     * then draws the other five shapes under a per-shape use limit.
     */
    public final void setup(int key, WitchScreen screen) {

        switch (key) {
            case 999:
                topSprite = tumbleSprite = tumbleBackSprite = rightSprite = leftSprite = tumbleSideSprite = 0;
                break;

            case 0: {

                // Keys 0-2 draw shapes from 0..2; key 1 passes shape+1 and key 2 shape+2 to
                // firstFaceSprite, so they use shapes 1..3 and 2..4.
                byte lastShape, tmpShape, shape = (byte) GameLoopCanvas.randomInt(3);

                // topSprite is set before the first connectTiles call, which receives this object,
                // and again after each re-pick, so every check sees the current top.
                topSprite = firstFaceSprite(shape);
                // The condition runs before each step. While screen.connectTiles reports true, the
                // shape advances cyclically through 0..2 and topSprite is recomputed, at most
                // three times.
                for (int i = 0; screen.connectTiles(this) && i < 3; topSprite = firstFaceSprite(shape), i++)
                    if (++shape > 2)
                        shape = 0;

                // usage is indexed by the drawn shape before any offset is added; the top's shape
                // is counted first.
                byte[] usage = new byte[6];

                usage[shape]++;
                // A shape already used twice is drawn again. With three shapes over six faces and
                // at most two uses each, every shape ends up on exactly two faces, and a shape
                // with a free use always remains, so each loop can finish.
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                tumbleSprite = firstFaceSprite(tmpShape);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                leftSprite = (short) (firstFaceSprite(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                tumbleSideSprite = (short) (firstFaceSprite(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                tumbleBackSprite = (short) (firstFaceSprite(tmpShape) + 2);

                while (usage[lastShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[lastShape]++;

                rightSprite = (short) (firstFaceSprite(lastShape) + 2);
            }
            break;

            case 1: {

                // Uses the same draw and usage counting over 0..2 as key 0; only the sprite lookup
                // adds 1, so each of shapes 1..3 lands on exactly two faces.
                byte tmpShape, shape = (byte) GameLoopCanvas.randomInt(3);

                topSprite = firstFaceSprite((byte) (shape + 1));
                for (int i = 0; screen.connectTiles(this) && i < 3; topSprite = firstFaceSprite((byte) (shape + 1)), i++)
                    if (++shape > 2)
                        shape = 0;

                byte[] usage = new byte[6];

                usage[shape]++;
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                tumbleSprite = firstFaceSprite((byte) (tmpShape + 1));

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                leftSprite = (short) (firstFaceSprite((byte) (tmpShape + 1)) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                tumbleSideSprite = (short) (firstFaceSprite((byte) (tmpShape + 1)) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                tumbleBackSprite = (short) (firstFaceSprite((byte) (tmpShape + 1)) + 2);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                rightSprite = (short) (firstFaceSprite((byte) (tmpShape + 1)) + 2);
            }
            break;

            case 2: {

                // Works like key 1 but shifted by 2, giving shapes 2..4 on two faces each.
                byte tmpShape, shape = (byte) GameLoopCanvas.randomInt(3);

                topSprite = firstFaceSprite((byte) (shape + 2));
                for (int i = 0; screen.connectTiles(this) && i < 3; topSprite = firstFaceSprite((byte) (shape + 2)), i++)
                    if (++shape > 2)
                        shape = 0;

                byte[] usage = new byte[6];

                usage[shape]++;
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                tumbleSprite = firstFaceSprite((byte) (tmpShape + 2));

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                leftSprite = (short) (firstFaceSprite((byte) (tmpShape + 2)) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                tumbleSideSprite = (short) (firstFaceSprite((byte) (tmpShape + 2)) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                tumbleBackSprite = (short) (firstFaceSprite((byte) (tmpShape + 2)) + 2);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(3)] == 2)
                    ;
                usage[tmpShape]++;
                rightSprite = (short) (firstFaceSprite((byte) (tmpShape + 2)) + 2);
            }
            break;

            case 3: {

                // Draws from five shapes, 0..4, and allows each one only once.
                byte tmpShape, shape = (byte) GameLoopCanvas.randomInt(5);

                topSprite = firstFaceSprite(shape);
                // The re-pick step wraps only inside 0..2, so a first draw of 3 or 4 becomes 0 on
                // its first step: 3 goes to 4, which is above 2.
                for (int i = 0; screen.connectTiles(this) && i < 3; topSprite = firstFaceSprite(shape), i++)
                    if (++shape > 2)
                        shape = 0;

                byte[] usage = new byte[6];

                usage[shape]++;
                // Five draws from five shapes with a limit of one each put every shape 0..4 on
                // exactly one draw, the top included.
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(5)] == 1)
                    ;
                usage[tmpShape]++;
                tumbleSprite = firstFaceSprite(tmpShape);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(5)] == 1)
                    ;
                usage[tmpShape]++;
                leftSprite = (short) (firstFaceSprite(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(5)] == 1)
                    ;
                usage[tmpShape]++;
                tumbleSideSprite = (short) (firstFaceSprite(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(5)] == 1)
                    ;
                usage[tmpShape]++;
                // Only five shapes are drawn here, so tumbleBackSprite and rightSprite share the last
                // one.
                rightSprite = (short) (firstFaceSprite(tmpShape) + 2);

                tumbleBackSprite = (short) (firstFaceSprite(tmpShape) + 2);
            }
            break;

            case 4: {

                // Six shapes, 0..5, each used once, so the six faces get a permutation of all six
                // shapes. The re-pick step wraps to 0 from 3, 4 or 5, as with key 3.
                byte lastShape, tmpShape, shape = (byte) GameLoopCanvas.randomInt(6);

                topSprite = firstFaceSprite(shape);
                for (int i = 0; screen.connectTiles(this) && i < 3; topSprite = firstFaceSprite(shape), i++)
                    if (++shape > 2)
                        shape = 0;

                byte[] usage = new byte[6];

                usage[shape]++;
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                tumbleSprite = firstFaceSprite(tmpShape);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                leftSprite = (short) (firstFaceSprite(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                tumbleSideSprite = (short) (firstFaceSprite(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                tumbleBackSprite = (short) (firstFaceSprite(tmpShape) + 2);

                while (usage[lastShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[lastShape]++;

                rightSprite = (short) (firstFaceSprite(lastShape) + 2);
            }
            break;

            case 5: {

                // Identical to key 4.
                byte lastShape, tmpShape, shape = (byte) GameLoopCanvas.randomInt(6);

                topSprite = firstFaceSprite(shape);
                for (int i = 0; screen.connectTiles(this) && i < 3; topSprite = firstFaceSprite(shape), i++)
                    if (++shape > 2)
                        shape = 0;

                byte[] usage = new byte[6];

                usage[shape]++;
                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                tumbleSprite = firstFaceSprite(tmpShape);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                leftSprite = (short) (firstFaceSprite(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                tumbleSideSprite = (short) (firstFaceSprite(tmpShape) + 1);

                while (usage[tmpShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[tmpShape]++;
                tumbleBackSprite = (short) (firstFaceSprite(tmpShape) + 2);

                while (usage[lastShape = (byte) GameLoopCanvas.randomInt(6)] == 1)
                    ;
                usage[lastShape]++;

                rightSprite = (short) (firstFaceSprite(lastShape) + 2);
            }
            break;
        }
    }

    /**
     * pre is marked status 5 and becomes a copy of this: direction 5 matches no case in roll, so
     * nothing is turned. This object's status is reset only when pre is a different object.
     */
    public final void swapWith(Orientation pre) {
        pre.status = 5;
        if (pre != this) {
            pre.roll(5, this);
            status = 0;
        }
    }

    /**
     * Copies the six faces and wild from source, then cycles four of them one step. The ±1 and ±2
     * adjustments keep every value in its destination face's offset class. In case 0, top 61,
     * tumble 75, tumbleBack 91, right 105 become 103, 89, 63, 77. A direction outside 0..3 only
     * copies.
     */
    public final void roll(int direction, Orientation source) {

        // Copying before the switch lets source be this object, so a die can roll in place.
        topSprite = source.topSprite;
        tumbleSprite = source.tumbleSprite;
        leftSprite = source.leftSprite;
        tumbleSideSprite = source.tumbleSideSprite;
        tumbleBackSprite = source.tumbleBackSprite;
        rightSprite = source.rightSprite;
        // Of the fields outside the faces, only wild is copied; position, status and wildSprite
        // stay with this object.
        wild = source.wild;

        int tmp;

        // Case 0 moves right's shape to top, tumble's to right, tumbleBack's to tumble and top's
        // to tumbleBack; left and tumbleSide keep theirs.
        switch (direction) {
            case 0:
                tmp = rightSprite - 2;
                rightSprite = (short) (tumbleSprite + 2);
                tumbleSprite = (short) (tumbleBackSprite - 2);
                tumbleBackSprite = (short) (topSprite + 2);
                topSprite = (short) tmp;
                break;

            // Case 1 cycles the +1 faces with top and tumble: left's shape goes to top, tumble's
            // to left, tumbleSide's to tumble and top's to tumbleSide, while tumbleBack and right
            // keep theirs. Top 61, tumble 75, left 90 and tumbleSide 104 become top 89, left 76,
            // tumble 103 and tumbleSide 62.
            case 1:
                tmp = leftSprite - 1;
                leftSprite = (short) (tumbleSprite + 1);
                tumbleSprite = (short) (tumbleSideSprite - 1);
                tumbleSideSprite = (short) (topSprite + 1);
                topSprite = (short) tmp;
                break;

            // Case 2 runs case 1's cycle the other way and undoes it: applied to 89, 76, 103, 62,
            // it restores top 61, left 90, tumble 75 and tumbleSide 104.
            case 2:
                tmp = tumbleSideSprite - 1;
                tumbleSideSprite = (short) (tumbleSprite + 1);
                tumbleSprite = (short) (leftSprite - 1);
                leftSprite = (short) (topSprite + 1);
                topSprite = (short) tmp;
                break;

            // Case 3 undoes case 0: applied to case 0's result 103, 89, 63, 77, it gives back top
            // 61, tumble 75, tumbleBack 91 and right 105.
            case 3:
                tmp = tumbleBackSprite - 2;
                tumbleBackSprite = (short) (tumbleSprite + 2);
                tumbleSprite = (short) (rightSprite - 2);
                rightSprite = (short) (topSprite + 2);
                topSprite = (short) tmp;
                break;
        }
    }
}
