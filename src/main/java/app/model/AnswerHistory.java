/*
 * Keeps a circular log of the last 100 answers in one array: slot 0 holds the write cursor and
 * slots 1 to 100 hold 0 for a miss, 1 for a hit and 2 for unused. recordHit and recordMiss write
 * at the cursor and adjust a separate running rating. getRating is derived from the hit count. The
 * log is saved as a JSON digit string. It is restored from JSON or from a raw array, and the JSON
 * path succeeds only when the incoming log has more hits.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerHistory {

    public double rating;
    public int hitCount;
    public int unlockState;
    public int totalBad;
    public int totalGood;

    private byte[] buffer;
    /**
     * Cursor in the range 1 to 100, mirrored in buffer[0].
     */
    private byte pos;

    public AnswerHistory() {
        pos = 1;
        buffer = new byte[101];
        buffer[0] = pos;
        for (int i = 1; i <= 100; i++)
            buffer[i] = 2;
    }

    /**
     * Counts hits, rounds the count down to a multiple of value by integer division, then scales
     * by 1/100. With 37 hits, percentOf(2) = 2 * 18 / 100 = 0.36.
     */
    private float percentOf(int value)
    {
        int count = 0;
        for (int i = 1; i <= 100; i++) {
           if (buffer[i] == 1)
               count++;
        }

        return (value * (count / value) / 100.f);
    }

    /**
     * Wraps from 100 back to 1 and copies the cursor into slot 0, so the array alone carries the
     * state that getBuffer exposes.
     */
    private void advancePos()
    {
        pos++;
        if (pos > 100)
            pos = 1;

        buffer[0] = pos;
    }

    public float getRating()
    {
        // 37 hits give 0.36 * 5 = 1.8; 100 hits give 5.
        return percentOf(2) * 5.0f;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public JSONObject toJson() throws JSONException {

        StringBuilder sb = new StringBuilder();
        // Writes only the leading run of 0 and 1 digits; the first unused slot ends the string.
        for (int i = 1; i <= 100; i++) {
            byte b = buffer[i];
            if (b > 1)
                break;

            sb.append(b);
        }

        JSONObject json = new JSONObject();
        json.put("pos", (int)pos);
        json.put("buf", sb.toString());
        return json;
    }

    public boolean replaceBuffer(byte[] newBuffer) throws Exception
    {
        if (newBuffer.length != 101)
            throw new Exception("Неверный размер буфера рейтинга " + newBuffer.length);

        int oldScore = 0;
        for (int i = 1; i <= 100; i++) {
            if (buffer[i] == 1)
                oldScore++;
        }

        int newScore = 0;
        for (int i = 1; i <= 100; i++) {
            if (newBuffer[i] == 1)
                newScore++;
        }

        // Only strictly more hits replace the log, otherwise the method returns false; the given
        // array is stored as is, and the cursor comes from its slot 0.
        if (newScore > oldScore) {
            buffer = newBuffer;
            pos = buffer[0];
            return true;
        }

        return false;
    }

    public boolean loadJson(JSONObject json) throws Exception {
        byte[] newBuffer = new byte[101];

        String buf = json.getString("buf");
        
        // The value is masked to its low byte and narrowed, so cursors 1 to 100 are unchanged.
        byte newpos = (byte)(json.getInt("pos") & 0xff);

        newBuffer[0] = newpos;

        int count = buf.length();

        int k = 0;
        // Each character must be one digit; a non-number throws NumberFormatException, and more
        // than 100 characters run past the array.
        for (int i = 0; i < count; i++) {
            String s = buf.substring(i, i + 1);
            newBuffer[i + 1] = Byte.valueOf(s);
            k++;
        }

        // Marks the remaining slots unused, matching toJson, which stops at the first unused slot.
        for (int i = k; i < 100; i++) {
            newBuffer[i + 1] = 2;
            k++;
        }

        return replaceBuffer(newBuffer);
    }

    public void recordMiss()
    {
        buffer[pos] = 0;
        advancePos();

        rating -= 1;
        if (rating < 0)
            rating = 0;
    }

    public void recordHit()
    {
        buffer[pos] = 1;
        advancePos();
        // Adds a hundredth of the hit count after this hit is stored: with 38 hits now logged it
        // adds 0.38.
        rating += percentOf(1);
    }

    public void loadBuffer(byte[] oldBuffer) throws Exception {
        if (oldBuffer.length != 101)
            throw new Exception("Неверный размер буфера рейтинга " + oldBuffer.length);

        // Unlike replaceBuffer, adopts the array whatever its hit count.
        buffer = oldBuffer;
        pos = buffer[0];
    }
}
