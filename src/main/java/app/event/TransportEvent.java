/*
 * Immutable value holding an event's code, payload, priority and productData, exposed through
 * d_2's accessors a to d. The constructor rejects a null payload or priority, while code and
 * productData may be null, and equals and hashCode treat exactly those two as nullable. equals
 * works through the accessors, so it compares against any d_2, not only another TransportEvent.
 */
package app.event;

import app.event.d_2;
import app.event.e_2;
import app.event.f_2;

public final class TransportEvent extends d_2 {
    public final Integer code;
    public final Object payload;
    public final e_2 priority;
    public final f_2 productData;

    @Override
    public final Integer a() {
        return this.code;
    }

    @Override
    public final Object b() {
        return this.payload;
    }

    @Override
    public final e_2 c() {
        return this.priority;
    }

    @Override
    public final f_2 d() {
        return this.productData;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof d_2)) {
            return false;
        }
        d_2 event = (d_2) obj;
        Integer num = this.code;
        if (num == null) {
            if (event.a() != null) {
                return false;
            }
        } else if (!num.equals(event.a())) {
            return false;
        }
        // payload and priority are compared without null checks because the constructor guarantees
        // both are set.
        if (!this.payload.equals(event.b()) || !this.priority.equals(event.c())) {
            return false;
        }
        f_2 data = this.productData;
        if (data == null) {
            if (event.d() != null) {
                return false;
            }
        } else if (!data.equals(event.d())) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Integer num = this.code;
        int dataHash = 0;
        int codeHash = num == null ? 0 : num.hashCode();
        int payloadHash = this.payload.hashCode();
        int priorityHash = this.priority.hashCode();
        f_2 data = this.productData;
        if (data != null) {
            dataHash = data.hashCode();
        }
        // Folds the four hashes in field order, XOR then multiply by 1000003 at each step, with
        // int overflow wrapping; a null code or productData contributes 0, so equal fields always
        // give equal hashes.
        return ((((((codeHash ^ 1000003) * 1000003) ^ payloadHash) * 1000003) ^ priorityHash) * 1000003) ^ dataHash;
    }

    @Override
    public final String toString() {
        String codeText = String.valueOf(this.code);
        String payloadText = String.valueOf(this.payload);
        String priorityText = String.valueOf(this.priority);
        String productDataText = String.valueOf(this.productData);
        int codeLength = codeText.length();
        int payloadLength = payloadText.length();
        int priorityLength = priorityText.length();
        // Presizes the builder with the four field texts plus a fixed 59, which covers the 47
        // characters of literal text appended below.
        StringBuilder sb = new StringBuilder(codeLength + 59 + payloadLength + priorityLength + productDataText.length());
        sb.append("Event{code=");
        sb.append(codeText);
        sb.append(", payload=");
        sb.append(payloadText);
        sb.append(", priority=");
        sb.append(priorityText);
        sb.append(", productData=");
        sb.append(productDataText);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Payload is checked first, so when both payload and priority are null the message is "Null
     * payload".
     */
    public TransportEvent(Integer code, Object payload, e_2 priority, f_2 productData) {
        this.code = code;
        if (payload != null) {
            this.payload = payload;
            if (priority != null) {
                this.priority = priority;
                this.productData = productData;
                return;
            }
            throw new NullPointerException("Null priority");
        }
        throw new NullPointerException("Null payload");
    }
}
