/*
 * Immutable value holding an event's code, payload, priority and productData, exposed through
 * Event's four accessors. The constructor rejects a null payload or priority, while code and
 * productData may be null, and equals and hashCode treat exactly those two as nullable. equals
 * works through the accessors, so it compares against any Event, not only another TransportEvent.
 */
package app.event;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.ProductData;

public final class TransportEvent extends Event {
    public final Integer code;
    public final Object payload;
    public final Priority priority;
    public final ProductData productData;

    @Override
    public final Integer getCode() {
        return this.code;
    }

    @Override
    public final Object getPayload() {
        return this.payload;
    }

    @Override
    public final Priority getPriority() {
        return this.priority;
    }

    @Override
    public final ProductData getProductData() {
        return this.productData;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Event)) {
            return false;
        }
        Event event = (Event) obj;
        Integer num = this.code;
        if (num == null) {
            if (event.getCode() != null) {
                return false;
            }
        } else if (!num.equals(event.getCode())) {
            return false;
        }
        // payload and priority are compared without null checks because the constructor guarantees
        // both are set.
        if (!this.payload.equals(event.getPayload()) || !this.priority.equals(event.getPriority())) {
            return false;
        }
        ProductData data = this.productData;
        if (data == null) {
            if (event.getProductData() != null) {
                return false;
            }
        } else if (!data.equals(event.getProductData())) {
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
        ProductData data = this.productData;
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
    public TransportEvent(Integer code, Object payload, Priority priority, ProductData productData) {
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
