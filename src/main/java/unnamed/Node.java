/*
 * Doubly linked node used by NodeList, plus a static helper that samples the y values of a cubic
 * Bézier curve at evenly spaced x positions.
 */
package unnamed;

public class Node {
    Node next;
    Node prev;
    Object value;

    /**
     * Links prev forward to the new node; the node passed as next is stored, but its prev field is
     * not set to this node.
     */
    Node(Node prev, Object value, Node next, byte marker) {
        this.prev = prev;
        this.value = value;
        this.next = next;
        if (prev != null) {
            prev.next = this;
        }

    }

    Node(Node prev, Object value, Node next) {
        this(prev, value, next, (byte)0);
    }

    public Node() {
    }

    /**
     * curve holds four control points as x0,y0 through x3,y3. The x range from curve[0] to
     * curve[length-2] is split into count steps that exclude the end, so from 0 to 1 with count 4
     * the samples fall at 0, 0.25, 0.5 and 0.75.
     */
    public static float[] sampleBezier(float[] curve, int count) {
        float[] result = new float[count];
        float start = curve[0];
        float end = curve[curve.length - 2];
        float step = (end - start) / (float)count;

        for (int i = 0; i < count; ++i) {
            float x = start + (float) i * step;
            float epsilon = 1.0E-5F;
            float minX = x - epsilon;
            float maxX = x + epsilon;
            float lowT = 0.0F;
            float highT = 1.0F;
            float iteration = lowT;

            // Bisect for the curve parameter whose x coordinate matches x.
            float t;
            // Runs at most 50 halvings and stops once the curve's x is within 1e-5 of the target;
            // the direction of each step assumes x grows with t.
            for (t = (lowT + highT) / 2.0F; iteration < 50.0F; ++iteration) {
                t = (lowT + highT) / 2.0F;
                float t2 = t * t;
                float t3 = t2 * t;
                float u = 1.0F - t;
                float u2 = u * u;
                float u3 = u2 * u;
                float curveX = u3 * curve[0] + 3.0F * u2 * t * curve[2] + 3.0F * u * t2 * curve[4] + t3 * curve[6];
                if (minX <= curveX && curveX <= maxX) {
                    break;
                }

                if (curveX > x) {
                    highT = t;
                } else {
                    lowT = t;
                }
            }

            float t2 = t * t;
            float t3 = t2 * t;
            float u = 1.0F - t;
            float u2 = u * u;
            float u3 = u2 * u;
            float curveY = u3 * curve[1] + 3.0F * u2 * t * curve[3] + 3.0F * u * t2 * curve[5] + t3 * curve[7];
            result[i] = curveY;
        }

        return result;
    }
}
