#!/usr/bin/env python3
"""Stand-in for the servers that the app talks to and that can't be had here: the settings server
(loaddata.php, at R.string.domain) and each account's media panel (player_api.php). A small working
replacement, Python 3 standard library only: every answer is computed from the data file and the
request, and the files that the data names are served from stubs/files/.

    python3 stubs/panel_server.py [DATA_FILE]      (default: stubs/panel_data.json)

The settings server listens on the data's settings_port, each panel on its own port, all on
127.0.0.1, until the process is stopped.
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "files")
IMAGE_KEYS = ("logo", "backgroundimage", "logonbackgroundimage", "homepagebackgroundimage", "tvlogo", "serieslogo")


def settings(data, root, host):
    """The remote settings: branding, with images on this server's root, and one domainN a panel."""
    out = dict(data["settings"])
    for key in IMAGE_KEYS:
        if out.get(key):
            out[key] = root + out[key]
    for i, panel in enumerate(data["panels"], 1):
        out["domain%d" % i] = "http://%s:%d" % (host, panel["port"])
        out["domain%dname" % i] = panel["name"]
        out["domain%dm3u8" % i] = 0
    return out


def user_info(panel, user, host):
    return {
        "user_info": {"auth": 1, "username": user["username"], "password": user["password"],
                      "status": user.get("status", "Active"), "exp_date": user.get("exp_date", ""),
                      "max_connections": str(user.get("max_connections", 1)), "active_cons": "0",
                      "allowed_output_formats": ["m3u8", "ts"]},
        "server_info": {"url": host, "port": str(panel["port"]), "https_port": str(panel["https_port"]),
                        "server_protocol": "http", "rtmp_port": str(panel["rtmp_port"])},
    }


def stream(movie, root):
    return {"name": movie["name"], "stream_type": "movie", "stream_id": movie["id"],
            "stream_icon": root + movie["image"], "rating": movie["rating"], "added": movie["added"],
            "category_id": str(movie["category"]), "container_extension": movie["extension"]}


def vod_info(movie, root):
    return {"info": {"name": movie["name"], "movie_image": root + movie["image"], "releasedate": movie["released"],
                     "director": movie["director"], "actors": movie["actors"], "plot": movie["plot"],
                     "Genre": movie["genre"], "rating": movie["rating"], "duration": movie["duration"],
                     "backdrop_path": [root + movie["image"]]},
            "movie_data": {"stream_id": movie["id"], "name": movie["name"],
                           "container_extension": movie["extension"]}}


def series_header(show, root):
    return {"name": show["name"], "series_id": show["id"], "cover": root + show["image"], "plot": show["plot"],
            "director": show["director"], "genre": show["genre"], "releaseDate": show["released"],
            "rating": show["rating"], "backdrop_path": [root + show["image"]], "category_id": str(show["category"]),
            "cast": show["cast"]}


def series_info(show, root):
    seasons, episodes = [], {}
    for season in show["seasons"]:
        number = season["number"]
        seasons.append({"name": "Season %d" % number, "air_date": season["air_date"], "season_number": number,
                        "episode_count": len(season["episodes"]), "cover": root + show["image"], "id": number})
        episodes[str(number)] = [
            {"id": str(ep["id"]), "title": ep["title"], "episode_num": n, "season": number,
             "container_extension": ep["extension"],
             "info": {"movie_image": root + show["image"], "plot": ep["plot"], "duration": ep["duration"],
                      "releaseDate": season["air_date"]}}
            for n, ep in enumerate(season["episodes"], 1)]
    # a panel may list no seasons for a series, only its episodes
    return {"seasons": seasons if show.get("season_list", True) else [], "info": series_header(show, root),
            "episodes": episodes}


def categories(items):
    return [{"category_id": str(c["id"]), "category_name": c["name"], "parent_id": 0} for c in items]


def find(items, key):
    return next((i for i in items if str(i["id"]) == key), None)


def player_api(panel, query, root, host):
    user = next((u for u in panel["users"]
                 if u["username"] == query.get("username") and u["password"] == query.get("password")), None)
    if user is None:
        return {"user_info": {"auth": 0}}
    action = query.get("action")
    if action is None:
        return user_info(panel, user, host)
    if action == "get_vod_categories":
        return categories(panel["vod_categories"])
    if action == "get_series_categories":
        return categories(panel["series_categories"])
    if action == "get_vod_streams":
        wanted = query.get("category_id")
        return [stream(m, root) for m in panel["movies"] if wanted is None or str(m["category"]) == wanted]
    if action == "get_series":
        return [series_header(s, root) for s in panel["series"]]
    if action == "get_vod_info":
        movie = find(panel["movies"], query.get("vod_id"))
        return vod_info(movie, root) if movie else {"info": [], "movie_data": []}
    if action == "get_series_info":
        show = find(panel["series"], query.get("series_id"))
        return series_info(show, root) if show else {"seasons": [], "episodes": []}
    return []


def handler_for(data, panel):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            host = self.headers.get("Host", "127.0.0.1").split(":")[0]
            root = "http://%s/" % self.headers.get("Host", "127.0.0.1")
            if url.path.startswith("/files/"):
                return self.send_file(os.path.basename(url.path))
            if panel is None and url.path == "/loaddata.php":
                return self.send_json(settings(data, root, host))
            if panel is not None and url.path == "/player_api.php" and "action" in query and panel.get("busy", 0) > 0:
                panel["busy"] -= 1  # a busy panel turns away its next data requests
                return self.send_error(503)
            if panel is not None and url.path == "/player_api.php":
                return self.send_json(player_api(panel, query, root, host))
            self.send_error(404)

        def send_json(self, value):
            self.send_body(json.dumps(value).encode("utf-8"), "application/json")

        def send_file(self, name):
            path = os.path.join(FILES, name)
            if not os.path.isfile(path):
                return self.send_error(404)
            with open(path, "rb") as f:
                self.send_body(f.read(), "image/png" if name.endswith(".png") else "application/octet-stream")

        def send_body(self, body, content_type):
            self.send_response(200)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "panel_data.json")
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    servers = [ThreadingHTTPServer(("127.0.0.1", data["settings_port"]), handler_for(data, None))]
    servers += [ThreadingHTTPServer(("127.0.0.1", p["port"]), handler_for(data, p)) for p in data["panels"]]
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("serving on ports", ", ".join(str(s.server_address[1]) for s in servers), flush=True)
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
