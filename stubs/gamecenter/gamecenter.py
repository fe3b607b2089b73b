#!/usr/bin/env python3
"""Stand-in for the game center, the score server the game uploads to (the real one cannot be had).

It answers GET /gamecenter/night2.jsp?type=1&gameid=6&val1=<exp>&val2=<level>&val3=<gold>, keeps
every upload it has taken, and replies with the ';'-separated text the game parses:
  1;<list of val1>;<list of val2>;<list of val3>;<place1>,<place2>,<place3>
where each list is "count,name,score,name,score,..." for the top 10 uploads by that value and the
places are this upload's rank in each list. Uploads carry no name, so every name is null.

Usage: python3 gamecenter.py [port]   (port 0 picks a free one; the port in use is printed)
"""
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

uploads = []
lock = threading.Lock()


def top_list(index):
    ranked = sorted(uploads, key=lambda u: -u[1][index])[:10]
    return ','.join([str(len(ranked))] + ['%s,%d' % (name, values[index]) for name, values in ranked])


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path != '/gamecenter/night2.jsp':
            return self.reply(404, 'not found')
        try:
            assert query['type'] == ['1'] and query['gameid'] == ['6']
            values = tuple(int(query['val%d' % i][0]) for i in (1, 2, 3))
        except (KeyError, ValueError, AssertionError):
            return self.reply(400, 'bad upload')
        with lock:
            uploads.append(('null', values))
            places = [1 + sum(1 for _, other in uploads if other[i] > values[i]) for i in range(3)]
            body = ';'.join(['1'] + [top_list(i) for i in range(3)] + [','.join(map(str, places))])
        self.reply(200, body)

    def reply(self, status, body):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print('game center on port %d' % server.server_address[1], flush=True)
    server.serve_forever()
