#!/usr/bin/env python3
# Stand-in data maker for the Pogo servlet server stand-in (stubs/server): run once to (re)make the
# binary files it serves, which plain JDK code cannot make: the PDF app bundle's index.pdf, a PDF to
# download, the SQLite database that DownloadAndInstallDB installs and OpenPDF reads (table
# VENDEDORES, blob PDF_PAINEL_GESTAO), and the small APK file offered as the launcher's update.
#   python3 stubs/server/make_binary_data.py
import os, sqlite3, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")


def pdf(text):
    """A one-page PDF showing one line of text, with a correct xref table."""
    stream = ("BT /F1 18 Tf 72 720 Td (%s) Tj ET" % text).encode("latin-1")
    objs = [
        b"<< /Type /Catalog /Pages 2 0 R >>",
        b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R "
        b"/Resources << /Font << /F1 5 0 R >> >> >>",
        b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream",
        b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    ]
    out = bytearray(b"%PDF-1.4\n% Stand-in PDF made by stubs/server/make_binary_data.py\n")
    offsets = []
    for i, body in enumerate(objs, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % i + body + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
    for off in offsets:
        out += b"%010d 00000 n \n" % off
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return bytes(out)


def write(path, data):
    with open(os.path.join(DATA, path), "wb") as f:
        f.write(data)


write("apps/catalogo/index.pdf", pdf("Catalogo de produtos - Pogo Enterprise (stand-in)"))
write("files/relatorio.pdf", pdf("Relatorio mensal - arquivo para download (stand-in)"))

db_path = os.path.join(DATA, "db", "vendas.db")
if os.path.exists(db_path):
    os.remove(db_path)
con = sqlite3.connect(db_path)
con.executescript("""
CREATE TABLE STUB_INFO (NOTE TEXT);
INSERT INTO STUB_INFO VALUES ('Stand-in for the sales database the Pogo server ships zipped to DownloadAndInstallDB; made by stubs/server/make_binary_data.py');
CREATE TABLE VENDEDORES (COD_VENDEDOR TEXT PRIMARY KEY, NOME TEXT, PDF_PAINEL_GESTAO BLOB);
""")
con.execute("INSERT INTO VENDEDORES VALUES (?,?,?)", ("1001", "Ana Souza", pdf("Painel de gestao - vendedor 1001 Ana Souza")))
con.execute("INSERT INTO VENDEDORES VALUES (?,?,?)", ("1002", "Bruno Costa", pdf("Painel de gestao - vendedor 1002 Bruno Costa")))
con.execute("INSERT INTO VENDEDORES VALUES (?,?,?)", ("1003", "Carla Dias", b""))      # empty blob
con.execute("INSERT INTO VENDEDORES VALUES (?,?,?)", ("1004", "Davi Rocha", None))     # no blob
con.commit()
con.execute("VACUUM")
con.close()

apk = os.path.join(DATA, "update", "pogoenterprise.apk")
with zipfile.ZipFile(apk, "w", zipfile.ZIP_DEFLATED) as z:
    z.comment = b"Stand-in for the launcher update APK served by the Pogo server stand-in; not installable"
    z.writestr("ABOUT.txt", "Stand-in for the launcher's update APK (stubs/server). Not a real APK.\n")
print("made", DATA)
