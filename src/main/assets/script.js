// The page script. The app runs it with inject(type) when a page has its title and with
// run(action) for an action; it reads parameters from, and reports to, the app's bridge.
var bridge = window.appBridge;

// Page actions: the notification's tab numbers and the drawer's page names.
var PAGES = {
    '0': '/home.php', '1': '/friends/center/requests/', '2': '/messages/', '3': '/notifications.php',
    'feed': '/home.php', 'friends': '/friends/center/requests/', 'messages': '/messages/',
    'notifications': '/notifications.php', 'profile': '/profile.php', 'groups': '/groups/',
    'events': '/events/', 'saved': '/saved/', 'search': '/search/'
};

function count(id) {
    var jewel = document.getElementById(id);
    var badge = jewel && jewel.querySelector('[data-sigil*="count"]');
    return badge ? badge.textContent.trim() : '0';
}

function dark() {
    var style = document.getElementById('app-dark');
    if (bridge.isDark()) {
        if (!style) {
            style = document.createElement('style');
            style.id = 'app-dark';
            style.textContent = 'html{filter:invert(90%) hue-rotate(180deg);background:#fff}'
                + 'img,video,[style*="background-image"]{filter:invert(100%) hue-rotate(180deg)}';
            document.head.appendChild(style);
        }
    } else if (style) {
        style.parentNode.removeChild(style);
    }
}

function inject(type) {
    dark();
    if (type == 100) {
        // A photo page of the basic site leads to its full size, which is reported; any other
        // page of the basic site has none.
        var full = document.querySelector('a[href*="view_full_size"]');
        if (location.hostname.indexOf('fbcdn.') >= 0) {
            bridge.onFullSizeReported(location.href);
        } else if (location.hostname.indexOf('mbasic.') == 0) {
            if (full && location.pathname.indexOf('/photo') == 0) {
                location.href = full.href;
            } else {
                bridge.onFullSizeReported('');
            }
        }
        return;
    }
    var me = document.querySelector('a[href^="/profile.php"],a[href^="/me"]');
    bridge.onPageReported(me ? (me.getAttribute('aria-label') || me.textContent || '').trim() : '');
    bridge.onCountersReported(count('feed_jewel'), count('requests_jewel'), count('messages_jewel'),
        count('notifications_jewel'));
}

function run(action) {
    if (action == 1) {
        var path = PAGES[bridge.getParameter('tab')];
        if (path) {
            location.href = path;
        }
    } else if (action == 3) {
        dark();
    }
}
