/*
 * Keeps one editable byte frame and patches its 16-bit words in place for on/off, temperature,
 * swing and fan, then recomputes a block of check words from the frame's own contents. Each setter
 * picks a small table of 16-bit values for its input and writes them low byte first starting at
 * byte pos*2, four bytes apart. SetMode stores per-mode temperature, swing and fan in modeRecord,
 * replays them through the three setters and ends with CheckSum, the only place the check words
 * are refreshed. Callers using the setters alone must call CheckSum afterwards.
 */
package main;

public class IrRemoteAC
{

    /**
     * The array exists already because field initializers run before this body; without this loop
     * every slot would be null and each setter's modeRecord[current_mode] write would throw
     * NullPointerException.
     */
    public IrRemoteAC()
    {
        for (int i = 0; i < modeRecord.length; i++)
        {
            modeRecord[i] = new ModeClass();
        }

    }

    /**
     * Frame shared by every setter and by CheckSum and changed in place; as an instance field
     * initializer it is built fresh for each IrRemoteAC. The code treats it as 16-bit
     * little-endian words: setters write at even offsets and CheckSum tests byte i+1, the high
     * byte of the word at i.
     */
    public byte[] baseDataByte =
    {
        0x00, 0x00, 0x00, 0x00, (byte) 0x84, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x74, 0x03, 0x6E, 0x0D, (byte) 0xD3, 0x06, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01,
        (byte) 0x8E, 0x01, 0x39, 0x05, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01,
        (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E,
        0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01,
        (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, 0x39,
        0x05, (byte) 0x95, 0x01, (byte) 0xCE, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01,
        (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01,
        (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, 0x39, 0x05, (byte) 0x8F, 0x01, 0x3A, 0x05, (byte) 0x8F, 0x01,
        0x3A, 0x05, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD5, 0x01, (byte) 0x8E, 0x01,
        0x39, 0x05, (byte) 0x8F, 0x01, (byte) 0xD5, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01,
        (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD5, 0x01,
        (byte) 0x8E, 0x01, (byte) 0xD5, 0x01, (byte) 0x8E, 0x01, (byte) 0xD5, 0x01, (byte) 0x8E, 0x01, (byte) 0xD5, 0x01,
        (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E,
        0x01, (byte) 0xD5, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01,
        (byte) 0xD5, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x94, 0x01, (byte) 0xCE, 0x01, (byte) 0x8E, 0x01,
        (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD5, 0x01, (byte) 0x8E, 0x01,
        (byte) 0xD5, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4,
        0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xDF, 0x01, (byte) 0x84, 0x01, (byte) 0xD5, 0x01,
        (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, 0x3A, 0x05,
        (byte) 0x8F, 0x01, 0x3A, 0x05, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01,
        (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD5, 0x01, (byte) 0x8E,
        0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xE4, 0x29, 0x01, 0x00, 0x5A, 0x0D, 0x06, 0x07, (byte) 0x8F, 0x01,
        (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, 0x3A, 0x05, (byte) 0x8F, 0x01, (byte) 0xD5, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01,
        (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01,
        (byte) 0x8F, 0x01, (byte) 0xE0, 0x01, (byte) 0x82, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F,
        0x01, (byte) 0xD4, 0x01, (byte) 0x8E, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01,
        0x3E, 0x05, (byte) 0x8B, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4,
        0x01, (byte) 0x8F, 0x01, (byte) 0xD3, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01,
        (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0xA0, 0x01, 0x27, 0x05, (byte) 0x90, 0x01, 0x39, 0x05, (byte) 0x90,
        0x01, 0x39, 0x05, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0x8F, 0x01, (byte) 0xD4, 0x01, (byte) 0xA5, 0x01,
        0x22, 0x05, (byte) 0x96, 0x01, (byte) 0xCF, 0x01, (byte) 0xA7, 0x01, (byte) 0xBB, 0x01, (byte) 0xA5, 0x01, (byte) 0xBD, 0x01,
        (byte) 0xA5, 0x01, (byte) 0xBD, 0x01, (byte) 0xA6, 0x01, (byte) 0xBD, 0x01, (byte) 0xA6, 0x01, (byte) 0xBD, 0x01,
        (byte) 0xA6, 0x01, (byte) 0xBD, 0x01, (byte) 0xA6, 0x01, (byte) 0xBD, 0x01, (byte) 0xA6, 0x01, (byte) 0xBD, 0x01,
        (byte) 0xA7, 0x01, (byte) 0xBC,
        0x01, (byte) 0xA6, 0x01, (byte) 0xBC, 0x01, (byte) 0xA6, 0x01, (byte) 0xBC, 0x01, (byte) 0xA7, 0x01, (byte) 0xBC, 0x01,
        (byte) 0xA6, 0x01, (byte) 0xBC, 0x01, (byte) 0xA6, 0x01, (byte) 0xBC, 0x01, (byte) 0xA7, 0x01, (byte) 0xBC, 0x01,
        (byte) 0xA6, 0x01,
        0x22, 0x05, (byte) 0xA7, 0x01, 0x22, 0x05, (byte) 0xB0, 0x01, 0x19, 0x05, (byte) 0xA7, 0x01, (byte) 0xBC, 0x01,
        (byte) 0xA6, 0x01, (byte) 0xBC, 0x01, (byte) 0xA7, 0x01, (byte) 0xBB, 0x01, (byte) 0xA6, 0x01, (byte) 0xBC, 0x01,
        (byte) 0xA7, 0x01,
        (byte) 0xBC, 0x01, (byte) 0xA7, 0x01, (byte) 0xBC, 0x01, (byte) 0xA7, 0x01, (byte) 0xBC, 0x01, (byte) 0xA7, 0x01,
        0x20, 0x05, (byte) 0xA8, 0x01, (byte) 0xBC, 0x01, (byte) 0xA7, 0x01, (byte) 0xBC, 0x01, (byte) 0xA7, 0x01,
        (byte) 0xBB, 0x01, (byte) 0xA7,
        0x01, (byte) 0xBB, 0x01, (byte) 0xA8, 0x01, (byte) 0xBB, 0x01, (byte) 0xA8, 0x01, (byte) 0xBB, 0x01, (byte) 0xA8, 0x01,
        (byte) 0xBB, 0x01, (byte) 0xA8, 0x01, (byte) 0xBB, 0x01, (byte) 0xA8, 0x01, (byte) 0xBB, 0x01, (byte) 0xA8, 0x01,
        0x20, 0x05,
        (byte) 0xAA, 0x01, 0x1F, 0x05, (byte) 0xA9, 0x01, (byte) 0xBB, 0x01, (byte) 0xA8, 0x01, 0x20, 0x05, (byte) 0xA8, 0x01,
        (byte) 0xBB, 0x01, (byte) 0xA8, 0x01, 0x20, 0x05, (byte) 0xA9, 0x01, 0x20, 0x05, (byte) 0xA8, 0x01, 0x20, 0x05,
        (byte) 0xA8, 0x01, (byte) 0xBB, 0x01, (byte) 0xA8, 0x01, (byte) 0xBB, 0x01, (byte) 0xA8, 0x01, (byte) 0xBB, 0x01,
        (byte) 0xA8, 0x01, (byte) 0xBA, 0x01, (byte) 0xA8, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01,
        (byte) 0xA8, 0x01, (byte) 0xBA,
        0x01, (byte) 0xB1, 0x01, (byte) 0xB1, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01,
        (byte) 0xA8, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA8, 0x01, (byte) 0xBA, 0x01,
        (byte) 0xA9, 0x01,
        (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01,
        (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, 0x1F, 0x05, (byte) 0xAA, 0x01,
        0x1F, 0x05, (byte) 0xA9,
        0x01, 0x1F, 0x05, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01,
        (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01,
        (byte) 0xBA, 0x01,
        (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01,
        (byte) 0xA9, 0x01, 0x1F, 0x05, (byte) 0xAA, 0x01, 0x1F, 0x05, (byte) 0xAA, 0x01, 0x1F, 0x05, (byte) 0xAA, 0x01,
        (byte) 0xBA, 0x01,
        (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xBD, 0x01, (byte) 0xA6, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01,
        (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01,
        (byte) 0xA9, 0x01, (byte) 0xBA,
        0x01, (byte) 0xAA, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01,
        (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xAA, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01,
        (byte) 0xA9, 0x01,
        (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, 0x1E, 0x05, (byte) 0xAA, 0x01,
        (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01,
        (byte) 0xB9, 0x01, (byte) 0xA9,
        0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, 0x1E, 0x05, (byte) 0xAA, 0x01,
        (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01,
        (byte) 0xB9, 0x01,
        (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xAA, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01,
        (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01,
        (byte) 0xA9, 0x01, (byte) 0xB9,
        0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01,
        (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xBA, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01,
        (byte) 0xA9, 0x01,
        0x1F, 0x05, (byte) 0xAA, 0x01, (byte) 0xB9, 0x01, (byte) 0xAA, 0x01, (byte) 0xBC, 0x01, (byte) 0xA7, 0x01,
        (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, (byte) 0xB9, 0x01, (byte) 0xA9, 0x01, 0x1F, 0x05, (byte) 0xAA, 0x01,
        0x1F, 0x05, (byte) 0xAA, 0x01,
        0x00, 0x00,
    };
    /**
     * One settings record per mode, indexed by current_mode; SetMode accepts only indices below
     * the length of 3.
     */
    ModeClass[] modeRecord = new ModeClass[3];
    /**
     * Mode whose record the setters update; starts at 0 and changes only through SetMode.
     */
    int current_mode = 0;

    /**
     * Fields start at 0, so replaying an untouched mode applies temperature 0 (which falls to the
     * table for 20), swing 0 and fan 0.
     */
    class ModeClass
    {

        int temperature;
        int swing;
        int fan;
    }

    /**
     * Rebuilds nine check words at bytes 862 to 894, plus a fixed 469 at byte 858, from a sum over
     * the frame's earlier bytes, printing each bit it reads to standard output as 0 or 1.
     */
    public void CheckSum()
    {
        int counter = 0xc1;
        // counter2 is the running sum, seeded with 0x139, to which each completed byte of the
        // first pass is added; only its low 9 bits are used below.
        int counter2 = 0x139;
        int counter_bit = 0;
        int data = 0;

        // decode one bit per pulse pair and sum the completed bytes of the first frame
        int i = 0;
        // The first pass starts at byte 30, visits every fourth byte and stops 32 bytes before the
        // end. A word counts as 1 when its high byte is 4 or more, as with 1337 = 0x0539, and as 0
        // otherwise, as with 469 = 0x01D5. The byte is signed, so 0xFF reads as -1 and counts as
        // 0.
        for (i = 30; i < baseDataByte.length - 32; i += 4)
        {
            counter_bit += 1;
            int getz = baseDataByte[i + 1];

            // Bits arrive least significant first: data shifts right and a 1 sets bit 7, so after
            // eight steps the first bit read sits in bit 0; the sequence 1,0,0,0,0,0,0,0 yields
            // 0x01.
            data = data >> 1;
            if (getz >= 4)
            {
                System.out.print("1");
                counter += 1;
                data |= 0x80;
            }
            else
            {
                System.out.print("0");
            }

            // Every eighth bit closes a byte, which is added to counter2 before data is cleared
            // for the next byte.
            if (counter_bit >= 8)
            {
                counter_bit = 0;
                counter2 += data;
                data = 0;
            }

        }
        // The second pass continues from where the first stopped, since i is not reset, and reads
        // the tail the same way but adds nothing to counter2, so the tail never feeds the sum.
        counter_bit = 0;
        for (; i < baseDataByte.length; i += 4)
        {
            counter_bit += 1;
            int getz = baseDataByte[i + 1];

            data = data >> 1;
            if (getz >= 4)
            {
                System.out.print("1");
                counter += 1;
                data |= 0x80;
            }
            else
            {
                System.out.print("0");
            }

            if (counter_bit >= 8)
            {
                counter_bit = 0;
                data = 0;
            }

        }

        // Keeps one bit per check word; e.g. counter2 = 0x2A5 gives 0x0A5, with bits 0, 2, 5 and 7
        // set.
        counter = (counter2 & 0x01FF);

        // Starting value of each check word (index 4 is 468, the rest 469); any word whose bit is
        // set is replaced below.
        int[] temp_str =
        {
            469, 469, 469, 469, 468, 469, 469, 469, 469
        };
       
        // Bit n of the masked sum selects temp_str[n] and a set bit writes 1337, which the
        // high-byte test reads back as 1; with 0x0A5, entries 0, 2, 5 and 7 become 1337.
        for (int loop4 = 0; loop4 < 9; loop4++)
        {
            if ((counter & (1<<loop4)) > 0)
            {
                temp_str[loop4] = 1337;
            }
        }

        // pos 431 maps to byte 862; the word two bytes earlier, at 858, is set to 469 on every
        // call, and the nine entries then go at 862, 866 and so on up to 894.
        int pos = 431;
        {
            int tempI = 469;
            baseDataByte[pos * 2 - 4] = (byte) (tempI & 0x000000ff);
            baseDataByte[pos * 2 - 3] = (byte) ((tempI >> 8) & 0x000000ff);
        }
        for (i = 0; i < temp_str.length; i++)
        {
            // Same layout as the setters, value & 0xFF then value >> 8, so 1337 is stored as 0x39
            // followed by 0x05.
            baseDataByte[pos * 2 + 0 + i * 4] = (byte) (temp_str[i] & 0x000000ff);
            baseDataByte[pos * 2 + 1 + i * 4] = (byte) ((temp_str[i] >> 8) & 0x000000ff);

        }
    }

    public void SetEcoMode(int mode)
    {

    }

    /**
     * Switches to mode and replays its stored temperature, swing and fan into the frame, then
     * refreshes the check words. An index of 3 or more changes nothing, and a negative one throws
     * ArrayIndexOutOfBoundsException. Each setter writes the same value back into modeRecord, so
     * replaying leaves the record unchanged.
     */
    public void SetMode(int mode)
    {

        if (mode < modeRecord.length)
        {
            current_mode = mode;
            SetTemperature(modeRecord[current_mode].temperature);
            SetSwing(modeRecord[current_mode].swing);
            SetFan(modeRecord[current_mode].fan);
            // CheckSum comes last so the check words reflect all three writes above.
            CheckSum();

        }
    }

    /**
     * Records fan for the current mode, then writes its four-entry table at pos 281, low bytes at
     * 562, 566, 570 and 574 with high bytes just after. Inputs outside 0 to 3 use the table for 0,
     * but the raw input is still stored, so SetMode replays that same fallback. The check words
     * are not updated here.
     */
    public void SetFan(int fan)
    {
        modeRecord[current_mode].fan = fan;

        // 0 1 2 3        
        int[] panasonic_fan_0 =
        {
            440, 1363, 440, 1364
        };
        int[] panasonic_fan_1 =
        {
            1309, 1309, 440, 440
        };
        int[] panasonic_fan_2 =
        {
            1315, 444, 1315, 445
        };
        int[] panasonic_fan_3 =
        {
            1308, 1310, 1310, 440
        };

        int pos = 281;
        int[] temp_str;
        switch (fan)
        {
            case 0:
                temp_str = panasonic_fan_0;
                break;
            case 1:
                temp_str = panasonic_fan_1;
                break;
            case 2:
                temp_str = panasonic_fan_2;
                break;
            case 3:
                temp_str = panasonic_fan_3;
                break;
            default:
                temp_str = panasonic_fan_0;
                break;
        }
        // Entries take two bytes each and sit four bytes apart; e.g. entry 1 of the table for 0,
        // 1363 = 0x0553, goes to bytes 566 and 567 as 0x53, 0x05.
        for (int i = 0; i < temp_str.length; i++)
        {
            baseDataByte[pos * 2 + 0 + i * 4] = (byte) (temp_str[i] & 0x000000ff);
            baseDataByte[pos * 2 + 1 + i * 4] = (byte) ((temp_str[i] >> 8) & 0x000000ff);

        }

    }

    /**
     * Writes one word at pos 225, bytes 450 and 451: 1308 for input 1, and 444 for 0 or any other
     * input. Unlike the other setters it stores nothing in modeRecord, so SetMode does not replay
     * it, and it does not refresh the check words.
     */
    public void SetOnOff(int on_off)
    {
        //  0 - 1
        int[] panasonic_on_off_0 =
        {
            444

        };
        int[] panasonic_on_off_1 =
        {
            1308

        };

        int pos = 225;
        int[] temp_str;
        switch (on_off)
        {
            case 0:
                temp_str = panasonic_on_off_0;
                break;
            case 1:
                temp_str = panasonic_on_off_1;
                break;

            default:
                temp_str = panasonic_on_off_0;
                break;
        }
        for (int i = 0; i < temp_str.length; i++)
        {
            baseDataByte[pos * 2 + 0 + i * 4] = (byte) (temp_str[i] & 0x000000ff);
            baseDataByte[pos * 2 + 1 + i * 4] = (byte) ((temp_str[i] >> 8) & 0x000000ff);

        }

    }

    /**
     * Records swing for the current mode and writes its four-entry table at pos 273, bytes 546 to
     * 559. Inputs 0 to 5 each have a table; anything else falls back to the table for 3, not 0 as
     * in SetFan, while the raw input is still stored.
     */
    public void SetSwing(int swing)
    {
        modeRecord[current_mode].swing = swing;

        int[] panasonic_swing_0 =
        {
            1307, 1307, 1307, 1307

        };
        int[] panasonic_swing_1 =
        {
            1314, 446, 446, 446

        };
        int[] panasonic_swing_2 =
        {
            492, 1361, 492, 492

        };
        int[] panasonic_swing_3 =
        {
            1361, 1366, 492, 493

        };
        int[] panasonic_swing_4 =
        {
            484, 492, 1361, 492

        };
        int[] panasonic_swing_5 =
        {
            1361, 492, 1338, 492

        };
        int pos = 273;
        int[] temp_str;
        switch (swing)
        {
            case 0:
                temp_str = panasonic_swing_0;
                break;
            case 1:
                temp_str = panasonic_swing_1;
                break;
            case 2:
                temp_str = panasonic_swing_2;
                break;
            case 3:
                temp_str = panasonic_swing_3;
                break;
            case 4:
                temp_str = panasonic_swing_4;
                break;
            case 5:
                temp_str = panasonic_swing_5;
                break;
            default:
                temp_str = panasonic_swing_3;
                break;
        }
        for (int i = 0; i < temp_str.length; i++)
        {
            baseDataByte[pos * 2 + 0 + i * 4] = (byte) (temp_str[i] & 0x000000ff);
            baseDataByte[pos * 2 + 1 + i * 4] = (byte) ((temp_str[i] >> 8) & 0x000000ff);

        }

    }

    /**
     * Records temp for the current mode and writes its four-entry table at pos 243, bytes 486 to
     * 499. Only 16 through 30 have tables; any other value, including the 0 an untouched mode
     * holds, uses the table for 20, yet modeRecord keeps the raw value.
     */
    public void SetTemperature(int temp)
    {
        modeRecord[current_mode].temperature = temp;

        int[] panasonic_temperature_16 =
        {
            452, 452, 452, 452

        };
        int[] panasonic_temperature_17 =
        {
            1361, 492, 492, 492

        };
        int[] panasonic_temperature_18 =
        {
            466, 1335, 466, 466

        };
        int[] panasonic_temperature_19 =
        {
            1307, 1307, 438, 438

        };
        int[] panasonic_temperature_20 =
        {
            492, 500, 1361, 492

        };
        int[] panasonic_temperature_21 =
        {
            1361, 492, 1361, 492

        };
        int[] panasonic_temperature_22 =
        {
            439, 1307, 1307, 439

        };
        int[] panasonic_temperature_23 =
        {
            1319, 1319, 1318, 472
        };
        int[] panasonic_temperature_24 =
        {
            437, 437, 437, 1306
        };
        int[] panasonic_temperature_25 =
        {
            1306, 437, 437, 1306
        };

        int[] panasonic_temperature_26 =
        {
            492, 1361, 492, 1361
        };
        int[] panasonic_temperature_27 =
        {
            1310, 1309, 440, 1309
        };

        int[] panasonic_temperature_28 =
        {
            452, 452, 1320, 1320
        };
        int[] panasonic_temperature_29 =
        {
            1373, 480, 1348, 1373
        };
        int[] panasonic_temperature_30 =
        {
            492, 1361, 1361, 1361
        };

        int pos = 243;
        int[] temp_str;

        switch (temp)
        {
            case 16:
                temp_str = panasonic_temperature_16;
                break;
            case 17:
                temp_str = panasonic_temperature_17;
                break;
            case 18:
                temp_str = panasonic_temperature_18;
                break;
            case 19:
                temp_str = panasonic_temperature_19;
                break;
            case 20:
                temp_str = panasonic_temperature_20;
                break;
            case 21:
                temp_str = panasonic_temperature_21;
                break;
            case 22:
                temp_str = panasonic_temperature_22;
                break;
            case 23:
                temp_str = panasonic_temperature_23;
                break;
            case 24:
                temp_str = panasonic_temperature_24;
                break;
            case 25:
                temp_str = panasonic_temperature_25;
                break;
            case 26:
                temp_str = panasonic_temperature_26;
                break;
            case 27:
                temp_str = panasonic_temperature_27;
                break;
            case 28:
                temp_str = panasonic_temperature_28;
                break;
            case 29:
                temp_str = panasonic_temperature_29;
                break;
            case 30:
                temp_str = panasonic_temperature_30;
                break;
            default:
                temp_str = panasonic_temperature_20;
                break;
        }
        // Example: temp 21 writes 1361, 492, 1361, 492, the first stored as 0x51, 0x05 at bytes
        // 486 and 487.
        for (int i = 0; i < temp_str.length; i++)
        {
            baseDataByte[pos * 2 + 0 + i * 4] = (byte) (temp_str[i] & 0x000000ff);
            baseDataByte[pos * 2 + 1 + i * 4] = (byte) ((temp_str[i] >> 8) & 0x000000ff);

        }

    }

}
