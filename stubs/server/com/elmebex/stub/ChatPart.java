package com.elmebex.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

/**
 * Stands in for the ElmeBex server's chat: "guardianchat" (support rooms GetGuardianChat,
 * SetGuardianChat, DeleteGuardianChat; the staff inbox GetSupervisorChats, GetSupervisorChat,
 * SetSupervisorChat, DeleteSupervisorChat, SetLiveGroupChat; media approvals
 * ApprovePendingChatMedia, RejectPendingChatMedia; room recipients GetChatRoomMeta,
 * SetChatRoomMeta), "chatimport" (multipart media uploads SetGuardianChatMedia,
 * SetSupervisorChatMedia) and the getfile types "chat" and "chatpending". Rooms, messages and
 * pending uploads are seeded from stubs/seed/chat.txt. A teacher's media in a classroom family
 * thread waits for a supervisor's approval; everything else is posted at once.
 */
final class ChatPart {
    private static final Set<String> APPROVERS = Set.of("operator", "supervisor", "office", "director");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static final class Room {
        final int id;
        final String listed;
        final String threadKind;
        final String detail;
        final int groupId;
        final int present;
        String title;
        final Set<String> members = new LinkedHashSet<>();

        Room(Map<String, String> seed) {
            id = Integer.parseInt(seed.get("id"));
            listed = seed.getOrDefault("listed", "");
            threadKind = seed.getOrDefault("threadkind", "");
            detail = seed.getOrDefault("detail", "");
            groupId = parseInt(seed.get("groupid"));
            present = parseInt(seed.get("present"));
            title = seed.get("title");
            members.addAll(Seed.list(seed.get("members")));
        }
    }

    static final class Message {
        final int id;
        final int room;
        final String author;
        final String text;
        final String time;
        final String fileName;
        final String mediaKind;
        final byte[] bytes;

        Message(int id, int room, String author, String text, String time, String fileName, String mediaKind, byte[] bytes) {
            this.id = id;
            this.room = room;
            this.author = author;
            this.text = text;
            this.time = time;
            this.fileName = fileName;
            this.mediaKind = mediaKind;
            this.bytes = bytes;
        }
    }

    /** A teacher's upload waiting for approval; status becomes "Rejected" when refused. */
    static final class Pending {
        final int id;
        final Message media;
        String status = "Pending";

        Pending(int id, Message media) {
            this.id = id;
            this.media = media;
        }
    }

    private final StubServer server;
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Pending> pending = new ArrayList<>();
    /** The last message id each account (e-mail) has read, per room. */
    private final Map<String, Integer> lastRead = new HashMap<>();
    private int nextId = 1;

    ChatPart(StubServer server) {
        this.server = server;
        for (Map<String, String> record : Seed.read("chat")) {
            String file = record.getOrDefault("file", "");
            switch (record.getOrDefault("kind", "")) {
                case "room" -> {
                    Room room = new Room(record);
                    rooms.put(room.id, room);
                }
                case "message" -> messages.add(new Message(nextId++, parseInt(record.get("room")), record.get("author"),
                    record.getOrDefault("text", ""), record.get("time"), file, record.getOrDefault("mediakind", ""),
                    file.isEmpty() ? null : picture(file)));
                case "pending" -> pending.add(new Pending(nextId++, new Message(0, parseInt(record.get("room")),
                    record.get("author"), record.getOrDefault("text", ""), record.get("time"), file,
                    record.getOrDefault("mediakind", ""), picture(file))));
                default -> throw new IllegalArgumentException("Unknown chat seed record " + record);
            }
        }
        server.handle("guardianchat", this::guardianChat);
        server.handle("chatimport", this::upload);
        server.download("chat", this::chatFile);
        server.download("chatpending", this::pendingFile);
    }

    private String guardianChat(StubRequest request) {
        StubAccount viewer = request.account();
        if (viewer == null) {
            return Xml.tag("message", "Please sign in again.");
        }
        int item = parseInt(request.field("item"));
        return switch (request.field("type")) {
            case "GetGuardianChat" -> supportRoom(viewer, parseInt(request.field("roomid")), request, "");
            case "SetGuardianChat" -> post(viewer, item, request.field("msg"), room -> supportRoom(viewer, room.id, request, ""));
            case "DeleteGuardianChat" -> delete(viewer, item, room -> supportRoom(viewer, room.id, request, "Message deleted."));
            case "GetSupervisorChats" -> inbox(viewer, item);
            case "GetSupervisorChat" -> thread(viewer, item, request, "");
            case "SetSupervisorChat" -> post(viewer, item, request.field("msg"), room -> thread(viewer, room.id, request, ""));
            case "DeleteSupervisorChat" -> delete(viewer, item, room -> thread(viewer, room.id, request, "Message deleted."));
            case "SetLiveGroupChat" -> liveGroupMessage(viewer, item, request.field("msg"));
            case "ApprovePendingChatMedia" -> decide(viewer, item, true);
            case "RejectPendingChatMedia" -> decide(viewer, item, false);
            case "GetChatRoomMeta" -> roomMeta(viewer, item);
            case "SetChatRoomMeta" -> saveRoomMeta(viewer, item, request.field("roomtitle"), request.field("recipientids"));
            default -> Xml.tag("message", "Unknown chat request " + request.field("type") + ".");
        };
    }

    // ---- reading

    /** Support rooms list the viewer's "support" rooms; any room the viewer may read opens by id. */
    private String supportRoom(StubAccount viewer, int roomId, StubRequest request, String message) {
        List<Room> listed = rooms.values().stream()
            .filter(room -> room.listed.equals("support") && room.members.contains(viewer.email())).toList();
        Room room = roomId > 0 ? rooms.get(roomId) : listed.isEmpty() ? null : listed.get(0);
        StringBuilder xml = new StringBuilder()
            .append(pipes("content", listed.stream().map(r -> r.title).toList()))
            .append(pipes("id", listed.stream().map(r -> r.id).toList()));
        if (room == null || !canRead(viewer, room)) {
            return xml.append(Xml.tag("message", roomId > 0 ? "This chat room is not available." : message)).toString();
        }
        return xml.append(roomPage(viewer, room, request)).append(Xml.tag("message", message)).toString();
    }

    private String thread(StubAccount viewer, int roomId, StubRequest request, String message) {
        Room room = rooms.get(roomId);
        if (room == null || !canRead(viewer, room)) {
            return Xml.tag("message", "This chat thread is not available.");
        }
        return roomPage(viewer, room, request) + Xml.tag("message", message);
    }

    /** One page of a room counted from its newest message, with the viewer's pending uploads. */
    private String roomPage(StubAccount viewer, Room room, StubRequest request) {
        List<Message> all = messages.stream().filter(m -> m.room == room.id).toList();
        int offset = Math.max(0, parseInt(request.field("offset")));
        int limit = Math.max(1, request.field("limit").isBlank() ? 10 : parseInt(request.field("limit")));
        int end = Math.max(0, all.size() - offset);
        int start = Math.max(0, end - limit);
        List<Message> page = all.subList(start, end);
        if (offset == 0 && !all.isEmpty()) {
            lastRead.put(viewer.email() + "#" + room.id, all.get(all.size() - 1).id);
        }
        List<Pending> mine = pending.stream()
            .filter(p -> p.media.room == room.id && p.media.author.equals(viewer.email())).toList();
        List<StubAccount> members = room.members.stream().map(server::account).filter(a -> a != null).toList();
        return Xml.tag("roomtitle", room.title)
            + pipes("recipients", members.stream().map(StubAccount::fullName).toList())
            + Xml.tag("participantcount", room.members.size())
            + Xml.tag("participantonlinecount", members.stream().filter(a -> !a.mobileSession().isBlank()).count())
            + pipes("chatids", page.stream().map(m -> m.id).toList())
            + pipes("texts", page.stream().map(m -> m.text).toList())
            + pipes("times", page.stream().map(m -> m.time).toList())
            + pipes("sentlist", page.stream().map(m -> m.author.equals(viewer.email()) ? "1" : "0").toList())
            + pipes("readlist", page.stream().map(m -> readByOthers(room, m) ? "1" : "0").toList())
            + pipes("authors", page.stream().map(m -> nameOf(m.author)).toList())
            + pipes("mediadocs", page.stream().map(m -> m.bytes == null ? "" : String.valueOf(m.id)).toList())
            + pipes("mediafiles", page.stream().map(m -> m.fileName).toList())
            + pipes("mediakinds", page.stream().map(m -> m.mediaKind).toList())
            + Xml.tag("hasmore", start > 0 ? "1" : "0")
            + Xml.tag("nextoffset", offset + page.size())
            + pipes("pendingthreadids", mine.stream().map(p -> p.id).toList())
            + pipes("pendingthreadfiles", mine.stream().map(p -> p.media.fileName).toList())
            + pipes("pendingthreadkinds", mine.stream().map(p -> p.media.mediaKind).toList())
            + pipes("pendingthreadpaths", mine.stream().map(ChatPart::pendingPath).toList())
            + pipes("pendingthreadtexts", mine.stream().map(p -> p.media.text).toList())
            + pipes("pendingthreadstatuses", mine.stream().map(p -> p.status).toList())
            + pipes("pendingthreaddates", mine.stream().map(p -> p.media.time).toList());
    }

    /** Threads and live groups the viewer may open (approvers see all), with the uploads to approve. */
    private String inbox(StubAccount viewer, int groupId) {
        Predicate<Room> visible = room -> isApprover(viewer) || room.members.contains(viewer.email());
        List<Room> threads = rooms.values().stream().filter(room -> room.listed.equals("thread") && visible.test(room)
            && (groupId <= 0 || room.groupId == groupId)).toList();
        List<Room> live = rooms.values().stream().filter(room -> room.listed.equals("live") && visible.test(room)).toList();
        List<String> threadEntries = threads.stream().map(room -> room.title + "|" + room.id + "|" + unread(viewer, room)
            + "|" + room.threadKind + "|" + room.detail).toList();
        StringBuilder xml = new StringBuilder()
            .append(Xml.tag("threads", String.join("|||", threadEntries)))
            .append(pipes("livegroupnames", live.stream().map(r -> r.title).toList()))
            .append(pipes("livegroupids", live.stream().map(r -> r.groupId).toList()))
            .append(pipes("livegrouproomids", live.stream().map(r -> r.id).toList()))
            .append(pipes("livegroupcounts", live.stream().map(r -> r.present).toList()));
        if (isApprover(viewer)) {
            List<Pending> waiting = pending.stream().filter(p -> p.status.equals("Pending")).toList();
            Function<Pending, Room> target = p -> rooms.get(p.media.room);
            xml.append(pipes("pendingmediaids", waiting.stream().map(p -> p.id).toList()))
                .append(pipes("pendingmediasenders", waiting.stream().map(p -> nameOf(p.media.author)).toList()))
                .append(pipes("pendingmediaaccesses", waiting.stream().map(p -> accessOf(p.media.author)).toList()))
                .append(pipes("pendingmediatargets", waiting.stream().map(p -> target.apply(p).title).toList()))
                .append(pipes("pendingmediatargetdetails", waiting.stream().map(p -> target.apply(p).detail).toList()))
                .append(pipes("pendingmediatargetkinds", waiting.stream().map(p -> target.apply(p).threadKind).toList()))
                .append(pipes("pendingmediafiles", waiting.stream().map(p -> p.media.fileName).toList()))
                .append(pipes("pendingmediakinds", waiting.stream().map(p -> p.media.mediaKind).toList()))
                .append(pipes("pendingmediapaths", waiting.stream().map(ChatPart::pendingPath).toList()))
                .append(pipes("pendingmediamessages", waiting.stream().map(p -> p.media.text).toList()))
                .append(pipes("pendingmediadates", waiting.stream().map(p -> p.media.time).toList()));
        }
        return xml.toString();
    }

    private String roomMeta(StubAccount viewer, int roomId) {
        Room room = rooms.get(roomId);
        if (room == null || !canRead(viewer, room)) {
            return Xml.tag("message", "This chat room is not available.");
        }
        List<StubAccount> members = room.members.stream().map(server::account).filter(a -> a != null).toList();
        List<StubAccount> available = server.accounts().stream()
            .filter(a -> !a.access().equalsIgnoreCase("Attendance")).toList();
        return Xml.tag("roomtitle", room.title)
            + pipes("recipientids", members.stream().map(StubAccount::userId).toList())
            + pipes("recipients", members.stream().map(StubAccount::fullName).toList())
            + pipes("availablerecipientids", available.stream().map(StubAccount::userId).toList())
            + pipes("availablerecipients", available.stream().map(StubAccount::fullName).toList());
    }

    // ---- writing

    private String post(StubAccount viewer, int roomId, String text, Function<Room, String> reply) {
        Room room = rooms.get(roomId);
        if (room == null || !canRead(viewer, room)) {
            return Xml.tag("message", "This chat room is not available.");
        }
        if (text.isBlank()) {
            return Xml.tag("message", "Please enter a message.");
        }
        messages.add(new Message(nextId++, room.id, viewer.email(), text.trim(), now(), "", "", null));
        return reply.apply(room);
    }

    private String delete(StubAccount viewer, int chatId, Function<Room, String> reply) {
        Message message = messages.stream().filter(m -> m.id == chatId).findFirst().orElse(null);
        if (message == null) {
            return Xml.tag("message", "That message no longer exists.");
        }
        if (!message.author.equals(viewer.email())) {
            return Xml.tag("message", "You can only delete your own messages.");
        }
        messages.remove(message);
        return reply.apply(rooms.get(message.room));
    }

    private String liveGroupMessage(StubAccount viewer, int groupId, String text) {
        Room room = rooms.values().stream()
            .filter(r -> r.listed.equals("live") && r.groupId == groupId && canRead(viewer, r)).findFirst().orElse(null);
        if (room == null) {
            return Xml.tag("message", "This live group is not available.");
        }
        if (text.isBlank()) {
            return Xml.tag("message", "Please enter a message.");
        }
        messages.add(new Message(nextId++, room.id, viewer.email(), text.trim(), now(), "", "", null));
        return Xml.tag("message", "Message sent to " + room.title + ".");
    }

    private String decide(StubAccount viewer, int pendingId, boolean approve) {
        if (!isApprover(viewer)) {
            return Xml.tag("message", "Only a supervisor can approve chat media.");
        }
        Pending item = pending.stream().filter(p -> p.id == pendingId && p.status.equals("Pending")).findFirst().orElse(null);
        if (item == null) {
            return Xml.tag("message", "That upload is no longer waiting for approval.");
        }
        String target = rooms.get(item.media.room).title;
        if (!approve) {
            item.status = "Rejected";
            return Xml.tag("message", "Rejected " + item.media.fileName + " for " + target + ".");
        }
        pending.remove(item);
        Message media = item.media;
        messages.add(new Message(nextId++, media.room, media.author, media.text, media.time, media.fileName, media.mediaKind, media.bytes));
        return Xml.tag("message", "Approved " + media.fileName + " for " + target + ".");
    }

    private String saveRoomMeta(StubAccount viewer, int roomId, String title, String recipientIds) {
        Room room = rooms.get(roomId);
        if (room == null || !canRead(viewer, room)) {
            return Xml.tag("message", "This chat room is not available.");
        }
        if (title.isBlank()) {
            return Xml.tag("message", "Please enter a room title.") + roomMeta(viewer, roomId);
        }
        List<String> ids = Seed.list(recipientIds);
        List<String> emails = server.accounts().stream().filter(a -> ids.contains(a.userId())).map(StubAccount::email).toList();
        if (emails.isEmpty()) {
            return Xml.tag("message", "Please choose at least one recipient.") + roomMeta(viewer, roomId);
        }
        room.title = title.trim();
        room.members.clear();
        room.members.addAll(emails);
        return roomMeta(viewer, roomId);
    }

    /** Multipart media: the file goes to the room, or waits for approval when a teacher sends it to families. */
    private String upload(StubRequest request) {
        StubAccount viewer = request.account();
        if (viewer == null) {
            return Xml.tag("message", "Please sign in again.");
        }
        Room room = rooms.get(parseInt(request.field("roomid")));
        if (room == null || !canRead(viewer, room)) {
            return Xml.tag("message", "This chat room is not available.");
        }
        byte[] bytes = request.file("file");
        if (bytes == null || bytes.length == 0) {
            return Xml.tag("message", "The file was empty.");
        }
        Message media = new Message(nextId++, room.id, viewer.email(), request.field("msg").trim(), now(),
            request.fileName("file"), request.field("ajax"), bytes);
        boolean needsApproval = viewer.access().equalsIgnoreCase("Teacher") && room.threadKind.equals("classroom");
        if (needsApproval) {
            pending.add(new Pending(media.id, media));
        } else {
            messages.add(media);
        }
        return Xml.tag("itemstatuses", needsApproval ? "pending" : "sent") + Xml.tag("itemids", media.id);
    }

    // ---- files

    private byte[] chatFile(StubRequest request) {
        StubAccount viewer = request.account();
        int id = parseInt(request.field("doc"));
        Message message = messages.stream().filter(m -> m.id == id).findFirst().orElse(null);
        boolean allowed = viewer != null && message != null && canRead(viewer, rooms.get(message.room));
        return allowed ? message.bytes : null;
    }

    private byte[] pendingFile(StubRequest request) {
        StubAccount viewer = request.account();
        int id = parseInt(request.field("pendingid"));
        Pending item = pending.stream().filter(p -> p.id == id).findFirst().orElse(null);
        boolean allowed = viewer != null && item != null && (isApprover(viewer) || item.media.author.equals(viewer.email()));
        return allowed ? item.media.bytes : null;
    }

    // ---- rules

    private boolean canRead(StubAccount viewer, Room room) {
        return room.members.contains(viewer.email()) || (isApprover(viewer) && !room.listed.equals("support"));
    }

    private static boolean isApprover(StubAccount account) {
        return APPROVERS.contains(account.access().toLowerCase());
    }

    private int unread(StubAccount viewer, Room room) {
        int read = lastRead.getOrDefault(viewer.email() + "#" + room.id, 0);
        return (int) messages.stream().filter(m -> m.room == room.id && m.id > read && !m.author.equals(viewer.email())).count();
    }

    private boolean readByOthers(Room room, Message message) {
        return room.members.stream().anyMatch(member -> !member.equals(message.author)
            && lastRead.getOrDefault(member + "#" + room.id, 0) >= message.id);
    }

    private String nameOf(String email) {
        StubAccount account = server.account(email);
        return account == null ? email : account.fullName();
    }

    private String accessOf(String email) {
        StubAccount account = server.account(email);
        return account == null ? "" : account.access();
    }

    /** A "|" list tag; empty values keep their places, as the app pairs the lists by position. */
    private static String pipes(String name, List<?> values) {
        return Xml.list(name, values, "|");
    }

    private static String pendingPath(Pending item) {
        return "chat/pending/" + item.id + "/" + item.media.fileName;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }

    /** A small picture standing in for a seeded photo, its colour taken from the file name. */
    private static byte[] picture(String fileName) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(fileName.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 64, 48);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return png.toByteArray();
    }
}
