/*
 * Answer to getPCEvent, holding one page of events. Every event field, including the number, the
 * dates and the event code, is read as a string.
 */
package com.zenrarex.officekeeper.api.response;

import java.util.List;

/**
 * PC 이벤트 한 페이지, 최신 순.
 */
public class PCEventResponse extends ResultResponse {
    private List<Event> events;

    public List<Event> getEvents() { return events; }

    public static class Event {
        private String no;
        private String date;
        private String dateOfEntry;
        private String eventCode;

        public String getNo() { return no; }

        public String getDate() { return date; }

        public String getDateOfEntry() { return dateOfEntry; }

        public String getEventCode() { return eventCode; }
    }
}
