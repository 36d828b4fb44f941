package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class PresenceHandler extends PacketHandler {
	
	public PresenceHandler() {
		new Hashtable();
		new Stack();
	}
	
	/**
	 * Always returns true and registers, even when ev is null.
	 */
	public final boolean handle(XmlElement packet) {
		String from = packet.getAttribute("from");
		String to = packet.getAttribute("to");
		String id = packet.getAttribute("id");
		String type = packet.getAttribute("type");
		String lang = packet.getAttribute("xml:lang");
		
		Event ev = null;
		if ("error".equals(type)) { // Имеет аттрибут type равный error
			Vector v0;
			// Only the first error child is read. ev stays null if the code is missing or not an
			// integer.
			if (!(v0 = packet.getChildrenNamed("error")).isEmpty()) {
				XmlElement e = (XmlElement) v0.elementAt(0);
				String code = e.getAttribute("code");
				String type1 = e.getAttribute("type");
				if (code != null) {
					try {
						// The code is trimmed before parsing, so " 503 " gives 503.
						ev = new TypeFixed7B(type1, Integer.parseInt(code.trim()));
					} catch (NumberFormatException ex) {
						ev = null;
					}
				}
				if (!e.getChildrenNamed("text").isEmpty()) {
					XmlElement text = (XmlElement) v0.elementAt(0);
					String ev1 = text.getText();
					String lang1 = text.getAttribute("xml:lang");
				}
			}
		} else { // Не имеет аттрибута type или type не равен error
			// Any type other than "error", including a missing type, yields a TypeFixed9.
			ev = new TypeFixed9();
			
			// Тип события:
			//	available?	Присутствие доступно (присутствие получено)
			//	error	Возникла ошибка при обработке или доставке элемента presense
			//	probe	Запрос на обновление присутствия
			//	subscribe	Запрос на получение информация об актуальном присутствии
			//	subscribed	Подтверждение подписки на получение информации об актуальном присутствии
			//	unavailable	Присутствие недоступно т.е. не в сети
			//	unsubscribe	Запрос на отмену подписки на получение информации об актуальном присутствии
			//	unsubscribed	Подтверждение отмены подписки на получение информации об актуальном присутствии
			// the type is checked but not stored
			if ("error".equals(type)) {
			} else if ("probe".equals(type)) {
			} else if ("subscribe".equals(type)) {
			} else if ("subscribed".equals(type)) {
			} else if ("unavailable".equals(type)) {
			} else if ("unsubscribe".equals(type)) {
			} else if ("unsubscribed".equals(type)) {
			}
			for (int i = 0; i < packet.getChildCount(); i++) {
				XmlElement child = packet.getChild(i);
				String childName = child.getTag();
				// детали статуса
				// away	Пользователь немного отсутствует
				// chat	Пользователь активен и хочет пообщаться
				// dnd	(do not disturb) пользователь занят и желает, чтобы много его не беспокоили
				// xa	(extended away) пользователь отсутствует на длительное время
				if ("show".equals(childName)) {
					String v = child.getText();
					// the value is checked but not stored
					if ("away".equals(v)) {
					} else if ("chat".equals(v)) {
					} else if ("dnd".equals(v)) {
					} else if ("xa".equals(v)) {
					}
				}
				// текст статуса (произвольная строка)
				else if ("status".equals(childName)) {
					String v = child.getText();
					String xmlLang = child.getAttribute("xml:lang");
				}
				// приоритет программы
				else if ("priority".equals(childName)) {
					// A priority element without text is skipped.
					String p = child.getText();
					if (p != null) {
						try {
							// Byte.parseByte accepts only -128 to 127. Larger or non-numeric
							// values throw and are silently ignored.
							int v = Byte.parseByte(p.trim());
						} catch (NumberFormatException ex) {
						}
					}
				} else if ("c".equals(childName)) {
					XmlElement packet1 = child;
					Capabilities caps = new Capabilities();
					String ext = packet1.getAttribute("ext");
					String hash = packet1.getAttribute("hash");
					String node = packet1.getAttribute("node");
					String ver = packet1.getAttribute("ver");
				} else if ("x".equals(childName)) {
				
				}
			}
		}
		register(ev);
		return true;
	}
	
}
