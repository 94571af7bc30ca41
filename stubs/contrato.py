#!/usr/bin/env python3
# Stand-in for the vendor's contract script (setting python.script), which ContratoDados runs as
# "python contrato.py <ano> <modelo> <numero>" in the contracts folder after loading contrato_dados.
# For that (ano, modelo, numero) it writes one document per student of contrato_dados, its dados
# text, as <matricula>_<ano>_<modelo>_<numero>.fodt (flat ODF text) into the working directory,
# for LibreOffice (libre2pdfs.LibrePdf) to convert to PDF. Python standard library only; the rows
# come through Debian's mariadb client, with host, user and db of the alvevio.properties of the
# Programs folder found upward from the working directory (Data/contratos -> Programs). The key
# there is encrypted, so it connects with no password (or with MYSQL_PWD from the environment).
import os
import re
import subprocess
import sys
from xml.sax.saxutils import escape


def propriedades():
    pasta = os.getcwd()
    while True:
        caminho = os.path.join(pasta, "Programs", "alvevio.properties")
        if os.path.exists(caminho):
            with open(caminho, encoding="iso-8859-1") as f:
                return dict(l.strip().split("=", 1) for l in f if "=" in l and not l.startswith("#"))
        if os.path.dirname(pasta) == pasta:
            sys.exit("alvevio.properties não encontrado")
        pasta = os.path.dirname(pasta)


def main():
    ano, modelo, numero = int(sys.argv[1]), sys.argv[2], int(sys.argv[3])
    prop = propriedades()
    host, _, porta = prop["host"].partition(":")
    sql = "SELECT matricula, HEX(dados) FROM contrato_dados WHERE ano=%d AND modelo='%s' AND numero=%d" % (
        ano, modelo.replace("\\", "\\\\").replace("'", "\\'"), numero)
    saida = subprocess.run(["mariadb", "-h", host, "-P", porta or "3306", "-u", prop["user"],
                            "--default-character-set=utf8mb4", "-N", "-B", "-e", sql, prop["db"]],
                           capture_output=True, text=True, check=True).stdout
    for linha in saida.splitlines():
        matricula, dados = linha.split("\t")
        texto = bytes.fromhex(dados).decode("utf-8")
        nome = "%s_%d_%s_%d.fodt" % (matricula, ano, re.sub(r"[^\w-]", "-", modelo), numero)
        paragrafos = "".join("<text:p>%s</text:p>" % escape(p) for p in
                             ["Contrato %s %d/%d - matrícula %s" % (modelo, numero, ano, matricula)] + texto.split(";"))
        with open(nome, "w", encoding="utf-8") as f:
            f.write('<?xml version="1.0" encoding="UTF-8"?>\n'
                    '<office:document xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"'
                    ' xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0" office:version="1.2"'
                    ' office:mimetype="application/vnd.oasis.opendocument.text">'
                    "<office:body><office:text>%s</office:text></office:body></office:document>\n" % paragrafos)
        print("Documento gravado:", nome)


main()
